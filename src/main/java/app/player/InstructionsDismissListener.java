package app.player;

import android.content.DialogInterface;

/**
 * Dismiss listener of MusicPlayerFragment's ringtone instructions dialog. The dialog only informs
 * (the okay button opens the settings screen), so closing it leaves the player as it was.
 */
public final class InstructionsDismissListener implements DialogInterface.OnDismissListener {
    public final MusicPlayerFragment host;

    public InstructionsDismissListener(MusicPlayerFragment host) {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
