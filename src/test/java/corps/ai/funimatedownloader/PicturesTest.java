/*
 * Checks the picture grid and the viewer it opens, and holds start and open, which
 * PictureActionsTest also calls. The grid test opens the viewer at place 1, pages to place 2 and
 * then shares. The other test builds a PictureViewFragment by hand from a one-item list with no
 * position and shows it under the tag the grid's viewer uses.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.model.DownloadItem;
import app.player.PictureFragment;
import app.player.PictureViewFragment;
import corps.ai.funimatedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

/**
 * The Pictures tab shows the pictures; a tap opens the viewer on that picture,
 * paging moves on and share sends the picture shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Test
    public void gridOpensTheViewerWhichPagesAndShares() throws Exception {
        File folder = ListsSupport.threePictures();
        MainActivity activity = start();
        PictureFragment pictures = ListsSupport.tab(activity, 1);
        // With three pictures present, the empty-grid view stays gone and three rows show.
        assertEquals(View.GONE, pictures.noPictureView.getVisibility());
        assertEquals(3, ListsSupport.rows(pictures.recyclerView).size());

        // Places map to files newest name first, so place 1 is 2002.jpg: the pager starts on item
        // 1 and currentMedia points at that file.
        PictureViewFragment viewer = open(activity, pictures, 1);
        assertTrue(viewer.isVisible());
        // The pager holds every picture of the grid, not only the tapped one.
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals(Uri.fromFile(new File(folder, "2002.jpg")), viewer.currentMedia.uri);

        // Share sends the page shown at that moment: after moving to item 2 the stream is
        // 2001.jpg, not the 2002.jpg the viewer opened on.
        viewer.viewPager.setCurrentItem(2);
        viewer.toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = ListsSupport.chosen(activity, Intent.ACTION_SEND);
        assertEquals(Uri.fromFile(new File(folder, "2001.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A viewer opened on a list alone (here an image from another app) shares its first page. */
    @Test
    public void viewerWithoutAPositionSharesTheFirstPicture() {
        MainActivity activity = start();
        DownloadItem picture = new DownloadItem();
        picture.uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ArrayList<DownloadItem> list = new ArrayList<>();
        list.add(picture);
        // The arguments hold only MEDIA_LIST, with no position entry, yet share still sends this
        // one item.
        PictureViewFragment viewer = new PictureViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("MEDIA_LIST", list);
        viewer.setArguments(bundle);
        activity.showFragment(viewer, "PICTURE_SLIDER_FRAGMENT");
        // Idling lets the fragment transaction finish so the toolbar exists before its menu action
        // runs.
        ShadowLooper.idleMainLooper();
        viewer.toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = ListsSupport.chosen(activity, Intent.ACTION_SEND);
        assertEquals(picture.uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", share.getType());
    }

    /** Starts the app and picks the Pictures tab. */
    static MainActivity start() {
        MainActivity activity = ListsSupport.start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the grid's picture at that place and returns the viewer it opens. */
    static PictureViewFragment open(MainActivity activity, PictureFragment pictures, int place) {
        // The click goes to the row's picture_image view, not to the row; after idling, the viewer
        // is found by its tag, or null is returned if none opened.
        ListsSupport.rows(pictures.recyclerView).get(place).findViewById(R.id.picture_image).performClick();
        ShadowLooper.idleMainLooper();
        return (PictureViewFragment) activity.fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
    }
}
