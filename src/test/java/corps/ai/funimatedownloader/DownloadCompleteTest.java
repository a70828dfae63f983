/*
 * Stages a download that has already finished, sends DownloadManager's completion broadcast for
 * it, and follows what the user then sees. The clip is copied into the download folder as
 * 7001.mp4. A local HTTP server answers the stored thumbnail URL. MediaInfo for post 7001 and the
 * request's id are written into PrefsStore before the broadcast, so the app can match the id and
 * the file. The notification's picture loads on real threads, so awaitNotifications idles the main
 * looper in a loop until the posts arrive. The test then checks the notification, the path
 * broadcast and the media scan, and that Play clears the notification and opens MediaActivity on
 * the file.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import com.sun.net.httpserver.HttpServer;

import app.extractor.PrefsStore;
import app.model.MediaInfo;
import app.player.PlayerFragment2;

import corps.ai.funimatedownloader.activities.MediaActivity;

import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * A finished download as the user meets it: DownloadManager's broadcast for the app's own id posts
 * the "downloaded" notification, and its Play action opens the file in MediaActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteTest {

    @Test
    public void finishedVideoIsNotifiedAndPlayOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = TestSupport.downloadFolder();
        File video = TestSupport.copyMedia("clip1.mp4", folder, "7001.mp4");
        // The server sends picture.jpg's bytes for any path, so the "/7001.jpg" thumbnail URL
        // passed below resolves to that image.
        HttpServer server = serveMedia("picture.jpg");
        // Robolectric reads no video frame, so the stored thumbnail (the page's og:image) is shown.
        storeInfo(app, "7001", ".mp4", TestSupport.baseUrl(server) + "/7001.jpg");
        // appsOwn is true, so the id is appended to DOWNLOAD_IDS and the completion broadcast
        // refers to a download the app recorded.
        long id = finishedDownload(app, "7001.mp4", DownloadManager.STATUS_SUCCESSFUL, true);

        complete(app, id);
        List<Notification> posted = awaitNotifications(app, 1);
        // The server is stopped only after the notification is posted, because the thumbnail is
        // fetched while the notification is being built.
        server.stop(0);

        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.facebook_video_downloaded), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text and sub text come from storeInfo: the title "author7001" and the caption
        // "caption of 7001".
        assertEquals("author7001", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("caption of 7001", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // A width of 64 is what the served picture.jpg decodes to, which shows the fetched
        // thumbnail became the big picture.
        assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.play), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.share), notification.actions[1].title.toString());
        // findFirst().get() throws if no DOWNLOAD_BROADCAST_INTENT was sent, which fails the test.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "DOWNLOAD_BROADCAST_INTENT".equals(i.getAction())).findFirst().get();
        assertEquals(video.getPath(), sent.getStringExtra("DOWNLOAD_BROADCAST_DATA"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));

        // Firing the Play action's PendingIntent only queues its work, and idling the main looper
        // runs it.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();

        assertTrue(notifications(app).isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/mp4", started.getType());
        // Resolving through the package manager checks that the manifest routes this view intent
        // to MediaActivity.
        assertEquals(MediaActivity.class.getName(), started.resolveActivity(app.getPackageManager()).getClassName());
        // The intent is replayed into a real MediaActivity to check that the player gets the
        // downloaded file.
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        PlayerFragment2 player = (PlayerFragment2) activity.getSupportFragmentManager().findFragmentByTag("PLAYER_FRAGMENT");
        assertEquals(video.getPath(), player.mediaItem.path);
    }

    static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The posted notifications, once count are posted (Glide loads on real threads). */
    static List<Notification> awaitNotifications(Context context, int count) throws InterruptedException {
        // This is a ten-second deadline. When it passes, the method returns whatever is posted,
        // even if that is fewer than count, and the caller's asserts then fail.
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled once before the first check, so notifications already queued on the
        // main thread are counted without sleeping.
        ShadowLooper.idleMainLooper();
        while (notifications(context).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return notifications(context);
    }

    /** Serves the test media's bytes at every path. */
    static HttpServer serveMedia(String name) throws IOException {
        // The resource is read once. Every request gets the same byte array, whatever its path.
        byte[] body = IOUtils.toByteArray(TestSupport.class.getResourceAsStream("/media/" + name));
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            // Passing the exact body length sends a fixed-length response instead of a chunked
            // one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A download that Robolectric's DownloadManager ends with the given status, its id stored in
     * DOWNLOAD_IDS as DownloadService stores it when appsOwn.
     */
    static long finishedDownload(Context context, String fileName, int status, boolean appsOwn) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The URI's host is never contacted. Robolectric's DownloadManager only records the
        // request.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + fileName));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Funimate_Downloader/" + fileName);
        long id = dm.enqueue(request);
        // Setting the status on the shadow request fixes what a query for this id reports, with no
        // transfer taking place.
        shadowOf(request).setStatus(status);
        if (appsOwn) {
            PrefsStore prefs = new PrefsStore(context);
            // The stored list is read and appended to, so ids saved earlier in the same test are
            // kept.
            List<Long> ids = prefs.getDownloadIds();
            ids.add(id);
            // commit writes synchronously, so the list is in preferences before complete sends the
            // broadcast.
            prefs.getEditor().putString("DOWNLOAD_IDS", new Gson().toJson(ids)).commit();
        }
        return id;
    }

    /** The MediaInfo the app keeps for the post's download (author "author<postId>"). */
    static void storeInfo(Context context, String postId, String extension, String thumbnailUrl) {
        MediaInfo info = new MediaInfo();
        info.title = "author" + postId;
        info.caption = "caption of " + postId;
        // fileName uses the same postId plus extension that the caller gives finishedDownload as
        // the file name.
        info.fileName = postId + extension;
        info.mediaLink = "http://127.0.0.1/" + postId + extension;
        info.pageUrl = "https://www.funimate.com/p/" + postId;
        info.thumbnailUrl = thumbnailUrl;
        info.quality_indic = "HD";
        // saveItem stores the info in PrefsStore's preferences, where the app reads it while
        // building the notification.
        new PrefsStore(context).saveItem(info);
    }

    static void complete(Context context, long id) {
        // The extra carries the id that finishedDownload returned, just as the system's completion
        // broadcast would.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
