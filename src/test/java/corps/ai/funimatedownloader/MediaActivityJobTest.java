package corps.ai.funimatedownloader;

import static corps.ai.funimatedownloader.VideoPlayerJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

import java.io.File;

import app.player.PlayerFragment2;
import corps.ai.funimatedownloader.activities.MediaActivity;

/** Issue 9: another app opens a video in MediaActivity; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityJobTest {

    @Test
    public void viewIntentOfAVideoPlaysItAndBackCloses() throws Exception {
        File video = TestSupport.copyMedia("clip1.mp4", TestSupport.downloadFolder(), "111.mp4");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        MediaActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        PlayerFragment2 fragment = (PlayerFragment2) activity.fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(fragment.player.getPlayWhenReady());
        assertEquals(Uri.fromFile(video), fragment.player.getCurrentMediaItem().playbackProperties.uri);
        // The controls hide while it plays; a tap brings them back with the file's name.
        fragment.getView().findViewById(R.id.player_space).performClick();
        TextView title = fragment.getView().findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("111.mp4", title.getText().toString());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(fragment.isAdded());
        assertEquals(Player.STATE_IDLE, fragment.player.getPlaybackState());
        controller.pause().stop().destroy();
        assertNull(fragment.player);
    }
}
