/*
 * Puts MediaActivity and the player fragments through their lifecycles with Robolectric.
 * AudioManager's shadow is set up so the next focus request answers granted, delayed or failed.
 * One test plays a file from a view intent, uses its controls, and closes it with back. Another
 * holds back focus so no player exists until the gain arrives, or until close is pressed. The last
 * shows both player fragment classes inside MainActivity, with and without PLAY_ALONE. waitFor,
 * from VideoPlayerJobTest, polls while the player prepares.
 */
package corps.ai.funimatedownloader;

import static corps.ai.funimatedownloader.VideoPlayerJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.extractor.MediaUtils;
import app.player.PlayerFragment;
import app.player.PlayerFragment2;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.activities.MediaActivity;

/** Another app opens a video in MediaActivity; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityJobTest {

    @Test
    public void viewIntentOfAVideoPlaysItAndBackCloses() throws Exception {
        File video = TestSupport.copyMedia("clip1.mp4", TestSupport.downloadFolder(), "111.mp4");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        // setup() takes the activity through create, start and resume, and the idle below commits
        // its fragment transaction.
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        MediaActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        PlayerFragment2 fragment = (PlayerFragment2) activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        // Preparation is asynchronous, so the test waits for STATE_READY before checking that
        // playback was requested.
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(fragment.player.getPlayWhenReady());
        // The player plays the intent's own file URI.
        assertEquals(Uri.fromFile(video), fragment.player.getCurrentMediaItem().playbackProperties.uri);
        // The controls hide while it plays; a tap brings them back with the file's name.
        fragment.getView().findViewById(R.id.player_space).performClick();
        TextView title = fragment.getView().findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("111.mp4", title.getText().toString());
        // Share offers the file with this app's own store link.
        fragment.getView().findViewById(R.id.player_share).performClick();
        // The share chooser is started for a result. Its inner intent's text ends with this app's
        // store link, "details?id=" followed by the package name.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=" + activity.getPackageName()));

        // After back the activity is finishing and the fragment removed. The player is stopped,
        // which is STATE_IDLE, but it still exists.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(fragment.isAdded());
        assertEquals(Player.STATE_IDLE, fragment.player.getPlaybackState());
        // Only once the activity is destroyed does the fragment's player field become null.
        controller.pause().stop().destroy();
        assertNull(fragment.player);
    }

    @Test
    public void aVideoOpenedWhileFocusIsDelayedPlaysWhenFocusComes() throws Exception {
        File video = TestSupport.copyMedia("clip1.mp4", TestSupport.downloadFolder(), "111.mp4");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is answered DELAYED, so the fragment must not create a player
        // yet.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4")).setup().get();
        ShadowLooper.idleMainLooper();
        PlayerFragment2 fragment = (PlayerFragment2) activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        assertNull(fragment.player);
        // The listener is called directly to stand for the system granting the delayed focus.
        fragment.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY && fragment.player.getPlayWhenReady());
        // Closed while focus is still delayed (no player yet), the screen finishes.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        MediaActivity waiting = Robolectric.buildActivity(MediaActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4")).setup().get();
        ShadowLooper.idleMainLooper();
        waiting.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT").getView().findViewById(R.id.close_video).performClick();
        assertTrue(waiting.isFinishing());
    }

    /** Either player opened without PLAY_ALONE, or alone with focus refused (no player) and then closed. */
    @Test
    public void playersWithoutPlayAloneOrWithoutAPlayerResumeCloseAndEnd() throws Exception {
        File video = TestSupport.copyMedia("clip1.mp4", TestSupport.downloadFolder(), "111.mp4");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // With alone false, focus is granted. With alone true, focus is refused, so no player is
        // made and the screen is closed with its close button.
        for (boolean alone : new boolean[] {false, true}) {
            shadowOf(audio).setNextFocusRequestResponse(alone ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
                    : AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            for (Fragment fragment : new Fragment[] {new PlayerFragment2(), new PlayerFragment()}) {
                Bundle bundle = new Bundle();
                // Both fragments take the file through the "MEDIA" argument, built from the file
                // by MediaUtils.buildMediaItem.
                bundle.putParcelable("MEDIA", MediaUtils.buildMediaItem(video));
                bundle.putBoolean("PLAY_ALONE", alone);
                fragment.setArguments(bundle);
                controller.get().showFragment(fragment, "PLAYER");
                ShadowLooper.idleMainLooper();
                // Each fragment must reach resumed whether or not it obtained a player.
                assertTrue(fragment.isResumed());
                if (alone) {
                    fragment.getView().findViewById(R.id.close_video).performClick();
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        // Tearing the host down runs the destroy path of the fragments still attached.
        controller.pause().stop().destroy();
    }
}
