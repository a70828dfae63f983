/*
 * Drives the about screen through MainActivity the way a user would: open it from the options
 * menu, read the version line, tap privacy, disclaimer, the toolbar's check button and finally the
 * navigation button. Robolectric records the activities a tap starts instead of launching them, so
 * each tap is checked by taking the next started intent from the application's shadow. Each UI
 * step is followed by idling the main looper so that posted fragment transactions and dialog work
 * have run before the assertions look at them.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import corps.ai.funimatedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The about screen, opened from MainActivity's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutScreenAsAUserUsesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work queued during setup finish, so the options menu click reaches a fully
        // set-up activity.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        ShadowLooper.idleMainLooper();
        // The screen is found by the fragment tag "ABOUT_FRAGMENT"; the null lookup on the same
        // tag at the end is what proves the navigation button removed it.
        View about = activity.getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT").getView();
        assertTrue(about.isShown());
        assertEquals("Version 1.8.4 (27)", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.privacy).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        // With no app able to view the link, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.privacy).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Turned off again so the store intent tapped below is recorded whether or not anything
        // resolves it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        about.findViewById(R.id.disclaimer).performClick();
        ShadowLooper.idleMainLooper();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        // SettingsScreenTest.shows is reused to search the dialog's whole view tree for the
        // disclaimer text.
        assertTrue(SettingsScreenTest.shows(disclaimer.getWindow().getDecorView(), activity.getString(R.string.disclaimer_text)));
        ((AlertDialog) disclaimer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(disclaimer.isShowing());

        Toolbar toolbar = about.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.check).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The check button opens the store page addressed by this app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getData().toString());

        // The toolbar's navigation button goes back to the downloads screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Children are matched by class simple name ending in "ImageButton", so both
            // ImageButton and AppCompatImageButton match; other toolbar children are not clicked.
            if (toolbar.getChildAt(i).getClass().getSimpleName().endsWith("ImageButton")) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT"));
        assertTrue(activity.findViewById(R.id.tabs).isShown());
    }
}
