/*
 * Drives MainActivity's link field against a local HTTP server. The server serves pages from the
 * pages map and test media resources under /m/. setUp registers a page for post 4242 that names
 * user Sam, the caption, the clip and the thumbnail. The download helper types the link, presses
 * download and polls until the progress view hides. runDownloadService then runs the
 * DownloadService start the app requested, and waits for its handler to drain. One test checks the
 * found row, its late thumbnail and size, the play intent, the stored MediaInfo and the enqueued
 * request. The other checks that bad links and an existing file toast and enqueue nothing.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.extractor.PrefsStore;
import app.gallery.FileSizeLoader;
import app.gallery.VideoViewHolder;
import app.model.MediaInfo;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.activities.MediaActivity;
import corps.ai.funimatedownloader.services.DownloadService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloading from a link as the user meets it: a link typed in MainActivity's field and its download button.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFromLinkTest {
    /**
     * JUnit creates a new instance for each test, so these fields and the pages map start fresh
     * every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps request paths to page HTML and is handed to TestSupport.serve in setUp. The second test
     * adds its own page after that.
     */
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;
    private String base;
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = TestSupport.downloadFolder();
        server = TestSupport.serve(pages);
        base = TestSupport.baseUrl(server);
        // Test media, e.g. /m/picture.jpg.
        server.createContext("/m/", exchange -> {
            // substring(3) drops the "/m/" prefix, so "/m/picture.jpg" loads the resource
            // "/media/picture.jpg".
            try (InputStream in = getClass().getResourceAsStream("/media/" + exchange.getRequestURI().getPath().substring(3))) {
                byte[] body = IOUtils.toByteArray(in);
                // The body's exact length is sent, so the response is fixed-length rather than
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        // The link's path imitates a Funimate video URL on the local server. Its media URLs point
        // back at this server's /m/ context.
        pages.put("/funimate.com/video/4242", TestSupport.sitePage("Sam", "A dance", base + "/m/clip1.mp4", base + "/m/picture.jpg"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void typedLinkShowsTheVideoAndEnqueuesItsDownload() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        download(activity, base + "/funimate.com/video/4242");

        // The single extracted video is shown as the first child of the found list.
        View row = ((RecyclerView) activity.findViewById(R.id.found_list)).getChildAt(0);
        assertEquals("Sam", ((TextView) row.findViewById(R.id.title)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.image);
        // The thumbnail is fetched from /m/picture.jpg off the main thread, so the test polls for
        // a drawable.
        waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals("Format | MP4", ((TextView) row.findViewById(R.id.format)).getText().toString());
        TextView size = row.findViewById(R.id.size);
        // The size label is filled in later from the clip's remote length, and "7 KB" is what
        // clip1.mp4 yields.
        waitFor(() -> "Size | 7 KB".equals(size.getText().toString()));
        // A size that comes late for the row this holder showed before leaves its label alone.
        MediaInfo before = new MediaInfo();
        before.mediaLink = base + "/m/song.mp3";
        // This runs a FileSizeLoader synchronously for a different item (song.mp3, position 1) on
        // the same holder. The holder now shows the 4242 row, so the result is stale.
        new FileSizeLoader(activity.videoAdapter, before, 1, (VideoViewHolder) ((RecyclerView) activity.findViewById(R.id.found_list)).getChildViewHolder(row)).run();
        // Idling lets any label update the loader posted run before the label is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Size | 7 KB", size.getText().toString());
        row.findViewById(R.id.play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Play streams the remote clip URL rather than a local file.
        assertEquals(Uri.parse(base + "/m/clip1.mp4"), play.getData());
        assertEquals(MediaActivity.class.getName(), play.resolveActivity(app.getPackageManager()).getClassName());
        // The extracted info is stored under the post id from the link plus the ".mp4" extension.
        assertEquals("A dance", new PrefsStore(app).findItem("4242.mp4").caption);

        runDownloadService();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is expected, and its id is the only one saved in DOWNLOAD_IDS.
        assertEquals(1, shadowOf(manager).getRequestCount());
        List<Long> ids = new PrefsStore(app).getDownloadIds();
        assertEquals(1, ids.size());
        DownloadManager.Request request = shadowOf(manager).getRequest(ids.get(0));
        assertEquals(Uri.parse(base + "/m/clip1.mp4"), shadowOf(request).getUri());
        // The destination is the test's download folder with the file named after the post id.
        assertEquals(Uri.fromFile(new File(folder, "4242.mp4")), shadowOf(request).getDestination());
        assertEquals("Sam", shadowOf(request).getTitle().toString());
    }

    @Test
    public void badLinksAndDownloadedFilesEnqueueNothing() throws Exception {
        // This page has og:title but no og:video, so extraction finds no video.
        pages.put("/funimate.com/video/plain", "<html><head><meta property=\"og:title\" content=\"x\" /></head></html>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A page without og:video, an empty field.
        for (String link : new String[]{base + "/funimate.com/video/plain", ""}) {
            // Counting toasts before each attempt shows that each bad link adds exactly one.
            int toasts = ShadowToast.shownToastCount();
            download(activity, link);
            // The link is the assertion message, so a failure names which case broke, the page or
            // the empty field.
            assertEquals(link, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.failed_to_process), ShadowToast.getTextOfLatestToast());
        }
        // Neither failure asks for DownloadService.
        assertNull(shadowOf(app).getNextStartedService());

        // A file named 4242.mp4 now sits where the download would write, so the service must skip
        // it.
        TestSupport.copyMedia("clip1.mp4", folder, "4242.mp4");
        download(activity, base + "/funimate.com/video/4242");
        runDownloadService();
        // The service reports the existing file with a toast. It makes no DownloadManager request
        // and saves no id.
        assertEquals("File Already Downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(new PrefsStore(app).getDownloadIds().isEmpty());
    }

    /** Types the link, presses download and waits for the extraction to end. */
    static void download(MainActivity activity, String link) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.link_input)).setText(link);
        activity.findViewById(R.id.download_button).performClick();
        // The progress view shows as soon as the button is clicked, before extraction ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        // Extraction runs off the main thread, so completion is detected by the progress view
        // being hidden.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** Runs the DownloadService start the app asked for, to its end. */
    static void runDownloadService() throws InterruptedException {
        // getNextStartedService consumes the recorded start, so each call handles the next request
        // in order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // create() runs before startCommand(0, 1), as the system would do it. The flags are 0 and
        // the start id is 1.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        CountDownLatch handled = new CountDownLatch(1);
        // A Handler runs posted work in order, so the latch counts down only after work posted
        // before it has run.
        service.handler.post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is idled before each check, so the condition sees results already
            // posted from background threads.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            // The loop fails with "timed out" after ten seconds instead of spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
