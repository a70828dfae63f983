/*
 * Exercises the Videos tab's per-row menu and its multi-select action mode, on three videos set up
 * by ListsSupport.threeVideos() in a MainActivity started by ListsSupport.start(). Each action is
 * judged by its effect: chooser intents, clipboard text, toasts and snackbars, the DownloadManager
 * request a started DownloadService enqueues, a completion notification, and files removed after
 * the confirm dialog. The multi-select test long-presses rows to select them, then drives the
 * action mode's menu. runDownloadService() must follow an action that started the service, because
 * it consumes the next started-service intent.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.player.TikTokFragment;
import com.google.android.gms.ads.MobileAds;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.services.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The row menu's actions and the multi-select mode of the Videos tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {
    /**
     * The application context, used for system services, string resources and the shadow's queue
     * of started intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowMenuActions() throws Exception {
        // The rows show 1003, 1002 and 1001 from top to bottom, as the captions left after the
        // deletions show. Row 0 appears by its file name, row 2 with "First caption".
        File folder = ListsSupport.threeVideos();
        MainActivity activity = ListsSupport.start();
        TikTokFragment videos = ListsSupport.tab(activity, 0);
        List<View> rows = ListsSupport.rows(videos.recyclerView);

        ListsSupport.rowMenu(rows.get(1), R.string.share);
        Intent share = ListsSupport.chosen(activity, Intent.ACTION_SEND);
        // Share sends the row's own file as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(new File(folder, "1002.mp4")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        ListsSupport.rowMenu(rows.get(1), R.string.copy_link);
        // Copy link puts the post's page link on the clipboard and shows a toast; copy download
        // link puts the media file's link there.
        assertEquals("https://www.funimate.com/p/1002", clipboard());
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
        ListsSupport.rowMenu(rows.get(1), R.string.copy_download_link);
        assertEquals("https://cdn.example.com/1002.mp4", clipboard());
        // Row 0 has no link to copy, so a failure message appears in the window and no toast is
        // shown.
        ListsSupport.rowMenu(rows.get(0), R.string.copy_link);
        assertTrue(ListsSupport.shows(activity.getWindow().getDecorView(), app.getString(R.string.failed_to_copy_link)));

        ListsSupport.rowMenu(rows.get(1), R.string.open_in_app);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.funimate.com/p/1002"), browser.getData());
        // With checkActivities(true), the second open fails to resolve, and the snackbar checked
        // below is the app's failure message.
        shadowOf(app).checkActivities(true);
        ListsSupport.rowMenu(rows.get(1), R.string.open_in_app);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the earlier snackbar makes way
        assertTrue(ListsSupport.shows(activity.getWindow().getDecorView(), app.getString(R.string.failed_to_open_in_tiktok)));
        // Activity checking is switched off again so the chooser intents that follow still start.
        shadowOf(app).checkActivities(false);

        // Set as offers the video as a video.
        videos.adapter.actions.onSetAsItem(videos.adapter.getVideoItems().get(0));
        assertEquals("video/*", ListsSupport.chosen(activity, Intent.ACTION_ATTACH_DATA).getType());

        // Clears the recorded ad shows, so the list below contains only the ad the thumbnail
        // download shows.
        MobileAds.testReset();
        ListsSupport.rowMenu(rows.get(1), R.string.download_thumbnail);
        assertEquals(Arrays.asList(app.getString(R.string.reward_interstitial_ad_id)), MobileAds.testShows());
        // The thumbnail request goes to the .jpg link and is saved beside the video under the same
        // number.
        DownloadManager.Request request = runDownloadService();
        assertEquals(Uri.parse("https://cdn.example.com/1002.jpg"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(folder, "1002.jpg")), shadowOf(request).getDestination());
        // The finished picture's notification shows the post's user and caption.
        TestSupport.copyMedia("picture.jpg", folder, "1002.jpg");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadCompleteTest.complete(app, Funimate.settings.getDownloadIds().get(0));
        Notification notification = DownloadCompleteTest.awaitNotifications(app, 1).get(0);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Second caption", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        ListsSupport.rowMenu(rows.get(1), R.string.delete);
        // Deletion waits for the confirm dialog; the file goes only after its positive button is
        // clicked.
        confirm();
        assertFalse(new File(folder, "1002.mp4").exists());
        // Two rows remain, with the 1003 and 1001 videos in their original order.
        assertEquals(Arrays.asList("1003.mp4", "First caption"), ListsSupport.captions(videos.recyclerView));
        assertTrue(ListsSupport.shows(activity.getWindow().getDecorView(), app.getString(R.string.deleted)));
    }

    @Test
    public void longPressSelectsAndTheModeSharesSelectsAllAndDeletes() throws Exception {
        File folder = ListsSupport.threeVideos();
        MainActivity activity = ListsSupport.start();
        TikTokFragment videos = ListsSupport.tab(activity, 0);

        // Long-pressing rows 0 and 2 selects the 1003 and 1001 videos and starts the action mode.
        ListsSupport.rows(videos.recyclerView).get(0).performLongClick();
        ListsSupport.rows(videos.recyclerView).get(2).performLongClick();
        assertEquals(View.VISIBLE, ListsSupport.rows(videos.recyclerView).get(2).findViewById(R.id.selection_layout).getVisibility());
        videos.actionMode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = ListsSupport.chosen(activity, Intent.ACTION_SEND_MULTIPLE);
        // The shared Uris come in the order the rows were selected: 1003 first, then 1001.
        assertEquals(Arrays.asList(Uri.fromFile(new File(folder, "1003.mp4")), Uri.fromFile(new File(folder, "1001.mp4"))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        videos.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        // Idling lets the adapter rebind after select all, so all three items are counted before
        // sharing again.
        ShadowLooper.idleMainLooper();
        videos.actionMode.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals(3, ListsSupport.chosen(activity, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Finishing the mode clears videos.actionMode, which shows the fragment's end-of-mode
        // handling ran.
        videos.actionMode.finish();
        assertNull(videos.actionMode);

        ListsSupport.rows(videos.recyclerView).get(0).performLongClick();
        ListsSupport.rows(videos.recyclerView).get(1).performLongClick();
        // Rows 0 and 1 (1003 and 1002) are selected, so only the 1001 video with "First caption"
        // is left after deleting.
        videos.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        assertFalse(new File(folder, "1003.mp4").exists());
        assertFalse(new File(folder, "1002.mp4").exists());
        assertEquals(Arrays.asList("First caption"), ListsSupport.captions(videos.recyclerView));
        assertTrue(ListsSupport.shows(ListsSupport.rows(videos.recyclerView).get(0), "Ann"));
        assertNull(videos.actionMode);
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so the work the
     * click posts has run.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Runs the DownloadService start the app asked for; returns the request it enqueued. */
    DownloadManager.Request runDownloadService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the very intent the app sent and runs onStartCommand with flags
        // 0 and startId 1.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        // The service does its work on its own looper. Idling that looper runs the queued work, so
        // the request is enqueued before it is read.
        shadowOf(service.serviceLooper).idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found by the first download id the service's store recorded.
        return shadowOf(manager).getRequest(service.downloadStore.getDownloadIds().get(0));
    }
}
