/*
 * Runs NotificationService as a started service and feeds it clipboard changes, while a local
 * HttpServer from TestSupport answers the page requests the watcher makes. The pages map is shared
 * with the server, so a path put there before a copy is served as a site page and a path missing
 * from it is a failed fetch. The fetch runs off the main thread, so tests poll with
 * DownloadFromLinkTest.waitFor before firing notification actions, and run DownloadService to see
 * the DownloadManager request it enqueues. A new service is created and started before each test
 * and the server is stopped after it.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.extractor.PrefsStore;

import corps.ai.funimatedownloader.services.NotificationService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The clipboard watcher as the user meets it: its "video found" notification, its Download
 * action, and Stop in the service's own notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths the server answers, mapped to page bodies; the server reads this map on each request.
     */
    final Map<String, String> pages = new HashMap<>();
    HttpServer server;
    String base;
    File folder;
    ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        folder = TestSupport.downloadFolder();
        server = TestSupport.serve(pages);
        base = TestSupport.baseUrl(server);
        // The page gives the title, caption, a video URL and a thumbnail URL, both pointing back
        // at this server.
        pages.put("/funimate.com/video/5151", TestSupport.sitePage("Kim", "Spin", base + "/v/5151.mp4", base + "/t/5151.jpg"));
        // Created, then started with start id 1; the third test shows a copy made after destroy
        // starts no fetch.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Stops at once (zero delay) so the next test's server starts fresh.
        server.stop(0);
    }

    @Test
    public void copiedLinkIsOfferedAndItsDownloadActionEnqueues() throws Exception {
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        // While watching, the service's foreground notification carries the "active" title.
        assertEquals(app.getString(R.string.active), running.extras.getString(Notification.EXTRA_TITLE));

        copy(base + "/funimate.com/video/5151");
        // The fetch happens on another thread, so the test polls until one "video found"
        // notification is posted.
        DownloadFromLinkTest.waitFor(() -> found().size() == 1);
        Notification notification = found().get(0);
        assertEquals(app.getString(R.string.instagram_video_found), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kim", notification.extras.getString(Notification.EXTRA_TEXT));
        // Three actions in order: Auto-download, View, Download.
        assertEquals(3, notification.actions.length);
        assertEquals(app.getString(R.string.auto_download), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.view), notification.actions[1].title.toString());
        assertEquals(app.getString(R.string.download), notification.actions[2].title.toString());

        // Download removes the notification and hands the link to DownloadService, which
        // runDownloadService then runs.
        notification.actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(found().isEmpty());
        DownloadFromLinkTest.runDownloadService();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new PrefsStore(app).getDownloadIds();
        // PrefsStore keeps the id of each enqueued download; exactly one was enqueued.
        assertEquals(1, ids.size());
        DownloadManager.Request request = shadowOf(manager).getRequest(ids.get(0));
        assertEquals(base + "/v/5151.mp4", shadowOf(request).getUri().toString());
        // The file is saved in the download folder as 5151.mp4.
        assertEquals(new File(folder, "5151.mp4").getPath(), shadowOf(request).getDestination().getPath());

        // Stop, the second action of the service's notification.
        running.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Stop stops NotificationService itself.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void foreignClipsFailuresAndAutoDownload() throws Exception {
        copy("https://example.com/video/5151");
        copy("");
        // A link to another host and an empty clip create no fetch task.
        assertNull(service.get().urlFetchTask);

        // A link of the site that fails: the failure toast, nothing posted or started.
        copy(base + "/funimate.com/video/gone");
        // This path is not in the pages map, so the fetch fails; the test waits for the toast.
        DownloadFromLinkTest.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.failed_to_process), ShadowToast.getTextOfLatestToast());

        // With auto download on, the link goes to DownloadService at once (by a new task: the
        // first one has run) and nothing is posted.
        new PrefsStore(app).editor.putBoolean("AUTO_DOWNLOAD", true).commit();
        copy(base + "/funimate.com/video/5151");
        // peekNextStartedService leaves the intent in place for runDownloadService to take.
        DownloadFromLinkTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(found().isEmpty());
        DownloadFromLinkTest.runDownloadService();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The stored MediaInfo can be found under the downloaded file's name.
        assertEquals("5151.mp4", new PrefsStore(app).findItem("5151.mp4").fileName);
    }

    @Test
    public void startedTwiceItStopsWatchingOnDestroy() {
        // A second start and then destroy: no fetch task follows a copy, so destroying stops
        // watching even after two starts.
        service.startCommand(0, 2).destroy();
        copy(base + "/funimate.com/video/5151");
        assertNull(service.get().urlFetchTask);
    }

    void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** The "video found" notifications posted. */
    List<Notification> found() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the "video found" channel is kept, leaving out the service's own foreground
        // notification.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "FacebookVideoDownload".equals(n.getChannelId())).collect(Collectors.toList());
    }
}
