package app.state;

/**
 * Whether the player screen is in picture-in-picture mode; PlayerFragment2 writes it from
 * onPictureInPictureModeChanged and reads it in onPause.
 */
public class PipState {
    public static boolean isEnabled = false;
}
