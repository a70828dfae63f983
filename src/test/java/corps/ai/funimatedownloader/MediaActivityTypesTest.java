/*
 * Checks how MediaActivity routes a view intent by its MIME type. Audio goes to MUSIC_FRAGMENT,
 * images to SLIDER_FRAGMENT, and other or missing types finish the screen. An intent with no data
 * shows an error toast and finishes. The tests also cover a second video by newIntent reusing the
 * open PlayerFragment2, and a stored position that brings up a resume snackbar on reopen. They
 * check song titles and artists taken from file names, and songs whose audio focus is delayed.
 * open builds the activity from a view intent and idles the main looper, so its fragment
 * transaction is committed before the test looks it up.
 */
package corps.ai.funimatedownloader;

import static corps.ai.funimatedownloader.VideoPlayerJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.player.MusicPlayerFragment;
import app.player.PictureViewFragment;
import app.player.PlayerFragment2;
import corps.ai.funimatedownloader.activities.MediaActivity;
import uk.co.senab.photoview.PhotoView;

/** What MediaActivity does with each kind of intent. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTypesTest {

    static MediaActivity open(Uri data, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void audioImageOtherAndMissingData() throws Exception {
        File folder = TestSupport.downloadFolder();
        // The file name's stem, without ".mp3", becomes the song title "Test Tone".
        File song = TestSupport.copyMedia("song.mp3", folder, "Test Tone.mp3");
        MediaActivity activity = open(Uri.fromFile(song), "audio/mpeg");
        MusicPlayerFragment music = (MusicPlayerFragment) activity.fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
        assertEquals("Test Tone", ((TextView) music.getView().findViewById(R.id.song_title)).getText().toString());
        // The music player is created later, so the wait checks for null before reading its state.
        waitFor(() -> music.player != null && music.player.getPlaybackState() == Player.STATE_READY);
        assertFalse(activity.isFinishing());

        File picture = TestSupport.copyMedia("picture.jpg", folder, "333.jpg");
        activity = open(Uri.fromFile(picture), "image/jpeg");
        PictureViewFragment viewer = (PictureViewFragment) activity.fragmentManager.findFragmentByTag("SLIDER_FRAGMENT");
        PhotoView photo = viewer.getView().findViewById(R.id.slider_picture);
        // 64 is picture.jpg's width, so the viewer shows the decoded file itself.
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertFalse(activity.isFinishing());

        // Both a type the activity does not handle and a null type make it finish at once.
        assertTrue(open(Uri.fromFile(picture), "text/plain").isFinishing());
        assertTrue(open(Uri.fromFile(picture), null).isFinishing());

        // A type without data yields the error_playing_video toast, and the screen then finishes.
        Intent noData = new Intent(Intent.ACTION_VIEW).setType("video/mp4");
        activity = Robolectric.buildActivity(MediaActivity.class, noData).setup().get();
        assertEquals(activity.getString(R.string.error_playing_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondVideoReusesTheOpenPlayer() throws Exception {
        File folder = TestSupport.downloadFolder();
        File first = TestSupport.copyMedia("clip1.mp4", folder, "111.mp4");
        File second = TestSupport.copyMedia("clip2.mp4", folder, "222.mp4");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "video/mp4");
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        MediaActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        PlayerFragment2 fragment = (PlayerFragment2) activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY);

        // newIntent sends the second file to the running activity instead of starting another one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "video/mp4"));
        ShadowLooper.idleMainLooper();
        // The same PlayerFragment2 instance stays under PLAYER_FRAGMENT and switches its player to
        // the new file.
        assertSame(fragment, activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT"));
        // The switch is asynchronous, so the wait requires both the new URI and STATE_READY.
        waitFor(() -> Uri.fromFile(second).equals(fragment.player.getCurrentMediaItem().playbackProperties.uri)
                && fragment.player.getPlaybackState() == Player.STATE_READY);
        assertEquals("222.mp4", fragment.titleView.getText().toString());
    }

    @Test
    public void aStoredPositionOffersToResumeAndASecondSongShowsItsTitle() throws Exception {
        File folder = TestSupport.downloadFolder();
        File clip = TestSupport.copyMedia("clip1.mp4", folder, "111.mp4");
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4")).setup();
        PlayerFragment2 fragment = (PlayerFragment2) controller.get().fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY);
        // The clip is left at 900 ms and the screen destroyed. The test expects the next open of
        // the same file to offer resuming there.
        fragment.player.seekTo(900);
        controller.pause().stop().destroy();

        MediaActivity activity = open(Uri.fromFile(clip), "video/mp4");
        PlayerFragment2 again = (PlayerFragment2) activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        // snackbarText returns null until a snackbar is shown, so this polls until the resume
        // offer appears.
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.continue_playback), snackbarText(activity).getText().toString());
        ((View) snackbarText(activity).getParent()).findViewById(R.id.snackbar_action).performClick();
        // Accepting the offer seeks to at least the saved 900 ms.
        assertTrue(again.player.getCurrentPosition() >= 900);

        // A name of the form "Title - Artist" gives the artist "Test Artist". "Other.mp3" has no
        // separator, so its artist falls back to the downloaded_with text.
        File first = TestSupport.copyMedia("song.mp3", folder, "Test Tone - Test Artist.mp3");
        File second = TestSupport.copyMedia("song.mp3", folder, "Other.mp3");
        controller = Robolectric.buildActivity(MediaActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "audio/mpeg")).setup();
        MusicPlayerFragment music = (MusicPlayerFragment) controller.get().fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
        assertEquals("Test Artist", music.artistText.getText().toString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "audio/mpeg"));
        // The second song is loaded asynchronously, so the test waits for its URI before checking
        // that the labels changed.
        waitFor(() -> Uri.fromFile(second).equals(music.player.getCurrentMediaItem().playbackProperties.uri));
        assertEquals("Other", music.titleText.getText().toString());
        assertEquals(controller.get().getString(R.string.downloaded_with), music.artistText.getText().toString());
    }

    @Test
    public void aSongWaitingForFocusPlaysOnTheGrantAndCloseWithoutAPlayerFinishes() throws Exception {
        Uri song = Uri.fromFile(TestSupport.copyMedia("song.mp3", TestSupport.downloadFolder(), "Test Tone.mp3"));
        MusicPlayerFragment[] music = new MusicPlayerFragment[2];
        // Two separate screens are built for the same song. Both wait for focus, and each one is
        // then resolved differently.
        for (int i = 0; i < 2; i++) {
            ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class,
                    new Intent(Intent.ACTION_VIEW).setDataAndType(song, "audio/mpeg"));
            // Focus is held elsewhere (as in a call), so the request is answered later.
            shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE))
                    .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
            music[i] = (MusicPlayerFragment) controller.setup().get().fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
            assertNull(music[i].player);
        }
        // Only the first screen gets the gain, so it alone creates a player and starts playing.
        music[0].focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> music[0].player.getPlaybackState() == Player.STATE_READY && music[0].player.getPlayWhenReady());
        // The second screen still has no player, and its close button must finish the activity
        // anyway.
        music[1].closeButton.performClick();
        assertTrue(music[1].getActivity().isFinishing());
    }

    static TextView snackbarText(MediaActivity activity) {
        // Searching the window's decor view finds a snackbar attached anywhere in the window, and
        // gives null when none is shown.
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
    }
}
