/*
 * Drives the Pictures tab through its row menu and its full-screen viewer, using PicturesTest to
 * start the app on that tab and to open the viewer, and ListsSupport to read rows and started
 * intents. The picture folder is made before the activity starts, and a fourth file is copied in
 * while the grid is showing. The first test shares, sets as and deletes that new picture from the
 * top row, granting the storage permission by hand. The second test opens the viewer on the top
 * picture, sets it as, toggles full screen by tapping and closes the viewer with back.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import app.player.PictureFragment;
import app.player.PictureViewFragment;
import corps.ai.funimatedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/** The grid with a new picture and its picture menu; the viewer's set as, bars and back. */
@RunWith(RobolectricTestRunner.class)
public class PictureActionsTest {

    @Test
    public void gridShowsANewPictureFirstAndItsMenuSharesSetsAsAndDeletes() throws Exception {
        File folder = ListsSupport.threePictures();
        MainActivity activity = PicturesTest.start();
        PictureFragment pictures = ListsSupport.tab(activity, 1);
        File added = TestSupport.copyMedia("picture.jpg", folder, "2004.jpg");
        // Polls until the grid holds four rows, the three starting pictures plus 2004.jpg, instead
        // of asserting straight after the copy.
        ListsSupport.waitFor(() -> ListsSupport.rows(pictures.recyclerView).size() == 4);
        // Row 0 is the added picture, which the share and set-as checks below prove by its file
        // URI.
        View first = ListsSupport.rows(pictures.recyclerView).get(0);

        ListsSupport.rowMenu(first, R.string.share);
        // chosen gives the started intent of that action, so the shared stream must be the added
        // file's URI.
        Intent share = ListsSupport.chosen(activity, Intent.ACTION_SEND);
        assertEquals(Uri.fromFile(added), share.getParcelableExtra(Intent.EXTRA_STREAM));
        ListsSupport.rowMenu(first, R.string.set_as);
        assertEquals(Uri.fromFile(added), ListsSupport.chosen(activity, Intent.ACTION_ATTACH_DATA).getData());

        // Delete asks for the storage permission first and goes ahead once it is granted.
        ListsSupport.rowMenu(first, R.string.delete);
        // The menu tap alone deletes nothing: the file still exists until the permission result is
        // delivered below.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertTrue(added.exists());
        // Granting in the shadow application and then calling onRequestPermissionsResult with the
        // recorded request code plays the system's part after the user allows the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the file is gone, the grid is back to three rows and the deleted message
        // shows in the window.
        assertFalse(added.exists());
        assertEquals(3, ListsSupport.rows(pictures.recyclerView).size());
        assertTrue(ListsSupport.shows(activity.getWindow().getDecorView(), activity.getString(R.string.deleted)));
    }

    @Test
    public void viewerSetsAsTogglesTheBarsAndClosesOnBack() throws Exception {
        File folder = ListsSupport.threePictures();
        MainActivity activity = PicturesTest.start();
        PictureFragment pictures = ListsSupport.tab(activity, 1);
        // Place 0 is the top picture, 2003.jpg; the grid lists 2003, 2002 and 2001 from the top.
        PictureViewFragment viewer = PicturesTest.open(activity, pictures, 0);

        viewer.toolbar.getMenu().performIdentifierAction(R.id.set_as, 0);
        Intent setAs = ListsSupport.chosen(activity, Intent.ACTION_ATTACH_DATA);
        assertEquals(Uri.fromFile(new File(folder, "2003.jpg")), setAs.getData());

        // The pager's first child holds the page's PhotoView, and a non-null drawable shows the
        // picture loaded before the taps.
        PhotoView picture = viewer.viewPager.getChildAt(0).findViewById(R.id.slider_picture);
        assertTrue(picture.getDrawable() != null);
        View decor = activity.getWindow().getDecorView();
        // Each tap flips only the fullscreen bit of the decor's system UI flags, so masking
        // isolates it: the first tap sets it and the second clears it.
        picture.getOnViewTapListener().onViewTap(picture, 1, 1);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        picture.getOnViewTapListener().onViewTap(picture, 1, 1);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        activity.onBackPressed();
        // Idling lets the back transaction run before the tag lookup finds no viewer and the grid
        // is visible again.
        ShadowLooper.idleMainLooper();
        assertNull(activity.fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT"));
        assertTrue(pictures.isVisible());
    }
}
