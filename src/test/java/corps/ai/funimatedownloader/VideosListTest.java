/*
 * Uses ListsSupport to fill the download folder with three videos, open the Videos tab and read
 * its rows and captions. The first test checks the rows and their captions, user name and picture,
 * then adds and deletes files while the tab shows and finally checks the arguments handed to the
 * player fragment. The second test checks that a subfolder makes no row and that a MediaAdapter
 * built with a null third argument makes an ad view holder for position 0.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.StorageConfig;
import app.gallery.MediaAdapter;
import app.model.DownloadItem;
import app.player.TikTokFragment;
import app.viewholder.NativeAdViewHolder;
import corps.ai.funimatedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Videos tab lists the videos newest first with their captions, follows
 * files created and deleted while it shows, and a tap plays the tapped file.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosListTest {

    @Test
    public void videosTabListsFollowsTheFolderAndPlaysTheTappedFile() throws Exception {
        File folder = ListsSupport.threeVideos();
        MainActivity activity = ListsSupport.start();
        TikTokFragment videos = ListsSupport.tab(activity, 0);

        // With files present the empty-state picture stays hidden.
        assertEquals(View.GONE, videos.emptyImage.getVisibility());
        assertEquals(Arrays.asList("1003.mp4", "Second caption", "First caption"), ListsSupport.captions(videos.recyclerView));
        // Row 1 is the file captioned "Second caption", whose user name must read Bob.
        TextView user = ListsSupport.rows(videos.recyclerView).get(1).findViewById(R.id.username);
        assertEquals("Bob", user.getText().toString());
        ImageView picture = ListsSupport.rows(videos.recyclerView).get(0).findViewById(R.id.image);
        // The first row's picture must already be set, so its thumbnail was loaded while the tab
        // showed.
        assertTrue(picture.getDrawable() != null);

        File fourth = TestSupport.copyMedia("clip2.mp4", folder, "1004.mp4");
        // No reload is called: the list notices the new file on its own, so the count is polled.
        ListsSupport.waitFor(() -> ListsSupport.captions(videos.recyclerView).size() == 4);
        // The new file is the newest, so it takes row 0.
        assertEquals("1004.mp4", ListsSupport.captions(videos.recyclerView).get(0));
        // Items compare by size: 1004.mp4 is the smaller clip.
        assertTrue(videos.adapter.getVideoItems().get(0).compareTo(videos.adapter.getVideoItems().get(1)) < 0);
        // 1002.mp4 is the file with "Second caption"; after deleting it the rows are 1004, 1003
        // and 1001, whose caption is "First caption".
        assertTrue(new File(folder, "1002.mp4").delete());
        ListsSupport.waitFor(() -> ListsSupport.captions(videos.recyclerView).size() == 3);
        assertEquals(Arrays.asList("1004.mp4", "1003.mp4", "First caption"), ListsSupport.captions(videos.recyclerView));

        // The player gets the list without ad rows, at the tapped file.
        ListsSupport.rows(videos.recyclerView).get(1).performClick();
        ShadowLooper.idleMainLooper();
        // The player fragment's arguments carry the list under MEDIA_LIST and the start index
        // under CURRENT_POSITION.
        Bundle player = activity.fragmentManager.findFragmentByTag("VIDEO_PLAYER_FRAGMENT").getArguments();
        List<Uri> played = new ArrayList<>();
        for (DownloadItem item : player.<DownloadItem>getParcelableArrayList("MEDIA_LIST")) played.add(item.uri);
        assertEquals(Arrays.asList(Uri.fromFile(fourth), Uri.fromFile(new File(folder, "1003.mp4")),
                Uri.fromFile(new File(folder, "1001.mp4"))), played);
        // The tapped row 1 holds 1003.mp4, which is index 1 of the played list.
        assertEquals(1, player.getInt("CURRENT_POSITION"));
    }

    @Test
    public void aSubfolderIsSkippedAndAnAdapterWithNoExtensionMakesAdRows() throws Exception {
        File folder = ListsSupport.threeVideos();
        assertTrue(new File(folder, "sub").mkdir());
        TikTokFragment videos = ListsSupport.tab(ListsSupport.start(), 0);
        // Three rows despite the new directory, so folders are not listed as videos.
        assertEquals(3, ListsSupport.rows(videos.recyclerView).size());

        MediaAdapter adapter = new MediaAdapter(videos.getContext(), StorageConfig.absoluteDownloadPath, null);
        // The view type of position 0 must build a native ad holder.
        assertTrue(adapter.onCreateViewHolder(videos.recyclerView, adapter.getItemViewType(0)) instanceof NativeAdViewHolder);
        // The adapter was made outside the fragment, so the test releases it itself.
        adapter.release();
    }
}
