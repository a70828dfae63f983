package corps.ai.funimatedownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.MediaInfo;
import app.player.DownloadContainerFragment;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the Videos and Pictures tests share: their files, the tabs, the rows shown, popup menus. */
final class ListsSupport {

    /** 1001.mp4 (oldest) and 1002.mp4 with stored MediaInfo, 1003.mp4 (newest) without. */
    static File threeVideos() throws Exception {
        File folder = threeFiles("clip1.mp4", "100", ".mp4");
        save("1001", "Ann", "First caption");
        save("1002", "Bob", "Second caption");
        return folder;
    }

    /** 2001.jpg (oldest), 2002.jpg and 2003.jpg (newest). */
    static File threePictures() throws Exception {
        return threeFiles("picture.jpg", "200", ".jpg");
    }

    static File threeFiles(String media, String prefix, String extension) throws Exception {
        File folder = TestSupport.downloadFolder();
        for (int i = 1; i <= 3; i++) {
            File file = TestSupport.copyMedia(media, folder, prefix + i + extension);
            assertTrue(file.setLastModified(System.currentTimeMillis() - (4 - i) * 60_000L));
        }
        return folder;
    }

    static void save(String postId, String user, String caption) {
        MediaInfo info = new MediaInfo();
        info.title = user;
        info.caption = caption;
        info.fileName = postId + ".mp4";
        info.mediaLink = "https://cdn.example.com/" + postId + ".mp4";
        info.pageUrl = "https://www.funimate.com/p/" + postId;
        info.thumbnailUrl = "https://cdn.example.com/" + postId + ".jpg";
        info.quality_indic = "HD";
        assertTrue(Funimate.settings.saveItem(info));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The downloads screen's tab: 0 Videos (TikTokFragment), 1 Pictures (PictureFragment). */
    @SuppressWarnings("unchecked")
    static <T> T tab(MainActivity activity, int index) {
        return (T) ((DownloadContainerFragment) activity.fragmentManager
                .findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT")).adapter.getItem(index);
    }

    /** The rows laid out on screen that show a file (tag "view"), top to bottom. */
    static List<View> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("view".equals(list.getChildAt(i).getTag())) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> captions(RecyclerView list) {
        List<String> captions = new ArrayList<>();
        for (View row : rows(list)) captions.add(((TextView) row.findViewById(R.id.caption)).getText().toString());
        return captions;
    }

    /** Whether the view or a shown view in it (a snackbar's, say) reads the text. */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Idles the main looper until the condition holds (file watchers report on a thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the row's menu with its options button and clicks the entry of that title. */
    static void rowMenu(View row, int title) {
        row.findViewById(R.id.options_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The intent in the chooser the activity started last, checked for its action. */
    static Intent chosen(MainActivity activity, String action) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(action.equals(chosen.getAction()));
        return chosen;
    }

}
