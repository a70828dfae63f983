/*
 * Starts the main activity under Robolectric with two clips copied into the download folder, taps
 * the newest file's row and follows the player fragment through playback, next and previous, pause
 * and play, share and close. waitFor lets the player's own thread and the main looper's posted
 * work both move on, so it guards each step that waits on either. The steps depend on each other:
 * the player must be READY before its controls are used, and the share check expects the first
 * clip because prev has just returned to it.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.player.VideoPlayerFragment2;
import corps.ai.funimatedownloader.activities.MainActivity;

/** A tap on a row of the Videos list plays the folder's videos in the in-app player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerJobTest {

    /**
     * Idles the main looper until the condition holds. ExoPlayer runs its own thread, whose timed
     * work waits for the clock: each round moves it on by 10 ms.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time; the condition is tested before any sleep, so one that
        // already holds returns at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the player's thread time to run, and idleFor then moves the
            // paused main clock so delayed main-thread tasks come due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void tapOnTheFirstRowPlaysTheListAndCloseReturnsToIt() throws Exception {
        File folder = TestSupport.downloadFolder();
        File second = TestSupport.copyMedia("clip2.mp4", folder, "222.mp4");
        File first = TestSupport.copyMedia("clip1.mp4", folder, "111.mp4");
        // Making clip 222 a minute older puts 111 on row 1 as the newest file and 222 on row 2, so
        // 222 is the second item in the player.
        second.setLastModified(first.lastModified() - 60000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.tiktok_recycler);
        // Position 2 bound means the ad row and both file rows exist, so the click below has a row
        // to hit.
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Row 0 is the native ad; row 1 is the newest file.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();

        // The cast fails the test if something other than the player holds this tag.
        VideoPlayerFragment2 player = (VideoPlayerFragment2) activity.fragmentManager.findFragmentByTag("VIDEO_PLAYER_FRAGMENT");
        assertNotNull(player);
        // The current item's URI is only checked once the player has prepared and reached READY.
        waitFor(() -> player.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(Uri.fromFile(first), player.player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.player.getPlayWhenReady());
        TextView endTime = player.getView().findViewById(R.id.player_end_time);
        // The end-time label fills in after the clip is prepared; the first clip's length is
        // expected to show as 00:01.
        waitFor(() -> "00:01".equals(endTime.getText().toString()));

        player.getView().findViewById(R.id.player_next).performClick();
        // Window 1 must be the older file, so the player's order matches the list's newest-first
        // order.
        waitFor(() -> player.player.getCurrentWindowIndex() == 1);
        assertEquals(Uri.fromFile(second), player.player.getCurrentMediaItem().playbackProperties.uri);
        player.getView().findViewById(R.id.player_prev).performClick();
        waitFor(() -> player.player.getCurrentWindowIndex() == 0);

        // A tap on the picture shows the controls: pause, then play.
        player.getView().findViewById(R.id.player_space).performClick();
        View pause = player.getView().findViewById(R.id.pause_button);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        assertFalse(player.player.getPlayWhenReady());
        // The activity's static flag follows the player only after queued callbacks run, which is
        // why it is polled while the player's own flag is asserted at once.
        waitFor(() -> !MainActivity.playWhenReady);
        View play = player.getView().findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(player.player.getPlayWhenReady());
        waitFor(() -> MainActivity.playWhenReady);

        Toolbar toolbar = player.getView().findViewById(R.id.player_toolbar);
        // True means the menu handled the item; the share should wrap an ACTION_SEND of the
        // current file, which is first again after prev.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The close control is taken to be the toolbar's navigation ImageButton; the loop keeps
        // the last ImageButton child and falls back to child 0.
        View close = toolbar.getChildAt(0);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) close = toolbar.getChildAt(i);
        }
        close.performClick();
        // Idling runs the fragment transaction that removes the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.fragmentManager.findFragmentByTag("VIDEO_PLAYER_FRAGMENT"));
        // A null player field shows the fragment released its ExoPlayer when it closed.
        assertNull(player.player);
        assertTrue(list.isShown());
    }
}
