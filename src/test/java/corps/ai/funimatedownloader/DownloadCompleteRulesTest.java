/*
 * Checks how the app handles a finished DownloadManager download, using helpers from
 * DownloadCompleteTest: storeInfo saves a MediaInfo for a post id and extension, finishedDownload
 * creates a download entry with a status and whether it is the app's own, complete delivers its
 * completion, and notifications and awaitNotifications read what was posted. Each test first
 * copies a media file into the download folder, because the notification is built from that file
 * and the info stored for its name.
 */
package corps.ai.funimatedownloader;

import static corps.ai.funimatedownloader.DownloadCompleteTest.awaitNotifications;
import static corps.ai.funimatedownloader.DownloadCompleteTest.complete;
import static corps.ai.funimatedownloader.DownloadCompleteTest.finishedDownload;
import static corps.ai.funimatedownloader.DownloadCompleteTest.notifications;
import static corps.ai.funimatedownloader.DownloadCompleteTest.storeInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import corps.ai.funimatedownloader.activities.MediaActivity;

import java.io.File;

/**
 * The finished-download branches: a picture and its three actions, downloads that are not the
 * app's or did not succeed, and files whose MediaInfo is found under another name or not at all.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteRulesTest {

    @Test
    public void pictureIsShownWithOpenShareAndSetAs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = TestSupport.copyMedia("picture.jpg", TestSupport.downloadFolder(), "7002.jpg");
        // Info is stored under post id 7002 with extension .jpg, matching the copied file's name.
        storeInfo(app, "7002", ".jpg", "");
        complete(app, finishedDownload(app, "7002.jpg", DownloadManager.STATUS_SUCCESSFUL, true));
        ShadowLooper.idleMainLooper();

        Notification notification = notifications(app).get(0);
        assertEquals(app.getString(R.string.picture_downloaded), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text comes from the stored MediaInfo, "author" followed by the post id.
        assertEquals("author7002", notification.extras.getString(Notification.EXTRA_TEXT));
        // A 64-pixel-wide big picture shows the image itself was attached for a picture.
        assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals(3, notification.actions.length);
        assertEquals(app.getString(R.string.open), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.share), notification.actions[1].title.toString());
        assertEquals(app.getString(R.string.set_as), notification.actions[2].title.toString());

        Intent[] started = new Intent[3];
        for (int i = 0; i < 3; i++) {
            notification.actions[i].actionIntent.send();
            // Idling after each send lets the action start its activity before the next one is
            // read.
            ShadowLooper.idleMainLooper();
            started[i] = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("image/jpeg", started[0].getType());
        assertEquals(Uri.fromFile(picture), started[0].getData());
        // The open intent resolves to the app's own MediaActivity for image/jpeg.
        assertEquals(MediaActivity.class.getName(), started[0].resolveActivity(app.getPackageManager()).getClassName());
        // Share and set-as arrive wrapped, the real intent carried in EXTRA_INTENT.
        Intent share = started[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent setAs = started[2].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(Uri.fromFile(picture), setAs.getData());
        // Acting on the notification removes it.
        assertTrue(notifications(app).isEmpty());
    }

    @Test
    public void foreignOrFailedDownloadsPostNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = TestSupport.downloadFolder();
        TestSupport.copyMedia("clip1.mp4", folder, "7003.mp4");
        TestSupport.copyMedia("clip2.mp4", folder, "7004.mp4");
        storeInfo(app, "7003", ".mp4", "");
        storeInfo(app, "7004", ".mp4", "");
        complete(app, finishedDownload(app, "7003.mp4", DownloadManager.STATUS_SUCCESSFUL, false));
        // 7003 succeeded but is not the app's, and 7004 is the app's but failed.
        complete(app, finishedDownload(app, "7004.mp4", DownloadManager.STATUS_FAILED, true));
        ShadowLooper.idleMainLooper();

        assertTrue(notifications(app).isEmpty());
        // Neither case posts a notification or sends the DOWNLOAD_BROADCAST_INTENT broadcast.
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "DOWNLOAD_BROADCAST_INTENT".equals(i.getAction())));
    }

    @Test
    public void infoIsFoundForARenamedFileAndMissingInfoLeavesTheTitleEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = TestSupport.downloadFolder();
        // DownloadManager names a second download of the same post "7005-1.jpg".
        TestSupport.copyMedia("picture.jpg", folder, "7005-1.jpg");
        // Info is stored under 7005 while the file is 7005-1.jpg.
        storeInfo(app, "7005", ".jpg", "");
        complete(app, finishedDownload(app, "7005-1.jpg", DownloadManager.STATUS_SUCCESSFUL, true));
        ShadowLooper.idleMainLooper();
        // The author is still found, so the "-1" suffix does not stop the lookup.
        assertEquals("author7005", notifications(app).get(0).extras.getString(Notification.EXTRA_TEXT));

        // A video with no frame, no MediaInfo and so no thumbnail falls back to the logo.
        TestSupport.copyMedia("clip2.mp4", folder, "7006.mp4");
        // No info is stored for 7006.
        complete(app, finishedDownload(app, "7006.mp4", DownloadManager.STATUS_SUCCESSFUL, true));
        // awaitNotifications is used in place of idling the looper, waiting until the count
        // reaches two.
        Notification notification = awaitNotifications(app, 2).get(1);
        assertEquals(app.getString(R.string.facebook_video_downloaded), notification.extras.getString(Notification.EXTRA_TITLE));
        // With no MediaInfo the text is empty.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        // A video gets two actions, one fewer than a picture.
        assertEquals(2, notification.actions.length);
        Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.logo);
        // Compared by width with the decoded logo, the big picture is the logo fallback.
        assertEquals(logo.getWidth(), ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }
}
