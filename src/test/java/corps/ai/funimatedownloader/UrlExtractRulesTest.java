package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.extractor.ListeningExtractTask;
import app.model.MediaInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UrlExtractTask's rules: the author from twitter:title, the name fallbacks, the errors (login
 * page, 404, no connection, no og:video) and the og:url retry.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlExtractRulesTest {
    final Map<String, String> pages = new HashMap<>();
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(pages);
        base = TestSupport.baseUrl(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void authorAndNameRules() {
        // "Dance by Jo by Ann!": the text from the first "by", its last character and every "by " dropped.
        pages.put("/full", TestSupport.sitePage("Jo by Ann", "Spin", base + "/v.mp4", base + "/t.jpg"));
        MediaInfo info = new ListeningExtractTask().extract(base + "/full").get(0);
        assertEquals("Jo Ann", info.title);
        assertEquals("Spin", info.caption);
        assertEquals(base + "/t.jpg", info.thumbnailUrl);
        assertEquals(base + "/v.mp4", info.mediaLink);
        assertEquals(base + "/full", info.pageUrl);

        // Only og:video: no author, and the video URL stands for the name.
        pages.put("/bare", "<meta property=\"og:video\" content=\"" + base + "/v.mp4\" />");
        info = new ListeningExtractTask().extract(base + "/bare").get(0);
        assertEquals("N_A", info.title);
        assertEquals(base + "/v.mp4", info.caption);
        assertEquals("", info.thumbnailUrl);

        // Self-closing tags, and a title without "by": the default author.
        pages.put("/closed", "<meta property=\"twitter:title\" content=\"Dance\" />"
                + "<meta property=\"og:description\" content=\"Spin\" />"
                + "<meta property=\"og:image\" content=\"" + base + "/t.jpg\" />"
                + "<meta property=\"og:video\" content=\"" + base + "/v.mp4\" />");
        info = new ListeningExtractTask().extract(base + "/closed").get(0);
        assertEquals("N_A", info.title);
        assertEquals("Spin", info.caption);
        assertEquals(base + "/t.jpg", info.thumbnailUrl);
    }

    @Test
    public void errors() throws Exception {
        pages.put("/login", "<html><body>You must log in to continue.</body></html>");
        pages.put("/plain", "<html><head><meta property=\"og:title\" content=\"x\" /></head></html>");
        assertError("You must log in to continue.", base + "/login");
        assertError(RuntimeEnvironment.getApplication().getString(R.string.invalid_media), base + "/none");
        HttpServer gone = TestSupport.serve(pages);
        String goneUrl = TestSupport.baseUrl(gone) + "/x";
        gone.stop(0);
        assertError("Connection Error", goneUrl);
        assertError("Url Not Valid", base + "/plain");
    }

    @Test
    public void ogUrlRetry() {
        // A page without og:video names its video page in og:url; the part after "videos" is
        // dropped from it.
        pages.put("/share/77", "<meta property=\"og:url\" content=\"" + base + "/funimate.com/videos/x/77\" />");
        pages.put("/funimate.com/videos/77/", TestSupport.sitePage("Bo", "Jump", base + "/77.mp4", base + "/77.jpg"));
        List<MediaInfo> found = (List<MediaInfo>) new ListeningExtractTask().doInBackground(new String[]{base + "/share/77"});
        assertEquals(base + "/77.mp4", found.get(0).mediaLink);
        assertEquals(base + "/funimate.com/videos/77/", found.get(0).pageUrl);
    }

    static void assertError(String message, String url) {
        ListeningExtractTask task = new ListeningExtractTask();
        assertNull(url, task.extract(url));
        assertEquals(url, message, task.error.getMessage());
    }
}
