package corps.ai.funimatedownloader;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import app.common.StorageConfig;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * What the tests share: the app's download folder and its test media, and a local page server.
 */
public final class TestSupport {

    /**
     * The app's download folder, emptied. StorageConfig fixes its path when first loaded, so the
     * public Downloads folder is pointed at the same place for every test.
     */
    public static File downloadFolder() {
        File folder = new File(StorageConfig.absoluteDownloadPath);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.getParentFile().getParentFile().toPath());
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        folder.mkdirs();
        return folder;
    }

    /** Copies test media (src/test/resources/media/name) into the folder under fileName. */
    public static File copyMedia(String name, File folder, String fileName) throws IOException {
        File target = new File(folder, fileName);
        try (InputStream in = TestSupport.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Serves each path's page (HTML) on this machine; other paths answer 404. Stop it after use. */
    public static HttpServer serve(Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The base URL of a server from serve(), e.g. "http://127.0.0.1:4567". */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A page shaped like the site's, with the meta tags UrlExtractTask reads: twitter:title,
     * og:description and og:image end in `">` (their values are cut there) and og:video, last,
     * ends in `" />` (every pattern's match ends at the next `" />`).
     */
    public static String sitePage(String author, String description, String videoUrl, String imageUrl) {
        return "<html><head>"
                + "<meta property=\"twitter:title\" content=\"Dance by " + author + "!\">"
                + "<meta property=\"og:description\" content=\"" + description + "\">"
                + "<meta property=\"og:image\" content=\"" + imageUrl + "\">"
                + "<meta property=\"og:video\" content=\"" + videoUrl + "\" />"
                + "</head><body></body></html>";
    }

    public static boolean publicDownloadsIs(File folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Funimate_Downloader").equals(folder);
    }

    private TestSupport() {
    }
}
