/*
 * Counts MainActivity launches, building a new activity for each one and reading any prompt from
 * ShadowDialog, and drives the smiley rating dialog opened from the options menu. handles
 * registers an activity in the shadow package manager so VIEW intents of a scheme resolve. started
 * takes the next started intent from the application, so each call uses one and gives null when
 * nothing started. Launch counts are kept in the rate_dialog shared preferences, so they build up
 * across the launches of one test.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.hsalf.smileyrating.SmileyRating;

import corps.ai.funimatedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Rating the app: the prompt RateRunnable shows from the third launch, and the smiley dialog of
 * MainActivity's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * The application whose package manager and started activities every helper reads.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Registers an activity that handles VIEW intents of the scheme, as a store or a browser does. */
    void handles(String scheme) {
        // The com.example names are made up; only the VIEW filter for the scheme matters, so
        // market: or http: URIs resolve to this component.
        ComponentName component = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Open");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Opens MainActivity as a launch does and closes it again; returns the prompt it showed, if any. */
    AlertDialog launch() {
        // Dialogs from earlier launches stay in the shadow's list, so only a dialog added by this
        // launch counts as its prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
        if (prompt != null) {
            assertTrue(prompt.isShowing());
            assertTrue(SettingsScreenTest.shows(prompt.getWindow().getDecorView(), app.getString(R.string.rate_this_app)));
            assertTrue(SettingsScreenTest.shows(prompt.getWindow().getDecorView(), app.getString(R.string.rate_notes)));
        }
        return prompt;
    }

    void press(AlertDialog prompt, int button) {
        // Idling lets the button's handler and the dismissal run before the prompt is checked
        // closed.
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
    }

    Intent started() {
        // Removes and returns the next intent not yet read, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchCountPrompt() {
        handles("market");
        // Launches 1 and 2 show nothing; launch 3 shows the prompt with Rate now, Later and No
        // thanks, and Rate now opens this package's market details page.
        assertNull(launch());
        assertNull(launch());
        AlertDialog prompt = launch();
        assertEquals(app.getString(R.string.rate_now), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.later), prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(app.getString(R.string.no_thanks), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), started().getData().toString());

        // Rate now does not stop the prompt, since launch 4 shows it again; No thanks there starts
        // nothing and silences launches 5 and 6.
        press(launch(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(started());
        assertNull(launch());
        assertNull(launch());
    }

    @Test
    public void launchCountBranches() {
        // Mode 0 is private; this file holds launch_count and first_launch_time.
        SharedPreferences counts = app.getSharedPreferences("rate_dialog", 0);
        // No store to rate in: launches are not counted.
        for (int i = 0; i < 3; i++) assertNull(launch());
        assertFalse(counts.contains("launch_count"));

        handles("market");
        // Once market resolves, the first counted launch stores first_launch_time, and counted
        // launches 1 and 2 still show nothing.
        assertNull(launch());
        long firstLaunch = counts.getLong("first_launch_time", 0);
        assertTrue(firstLaunch > 0);
        assertNull(launch());
        // Later closes the prompt; it comes back at the next launch.
        press(launch(), AlertDialog.BUTTON_NEUTRAL);
        // Later started nothing; the next launch, the fourth counted, prompts again and
        // first_launch_time is kept.
        assertNull(started());
        assertNotNull(launch());
        assertEquals(4, counts.getLong("launch_count", 0));
        assertEquals(firstLaunch, counts.getLong("first_launch_time", 0));
    }

    /** Opens the smiley dialog from the options menu. */
    DialogFragment openSmileys(MainActivity activity) {
        // Idling lets the dialog fragment show before it is looked up by the tag RATING_FRAGMENT
        // in the support fragment manager.
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RATING_FRAGMENT");
        assertTrue(fragment.getDialog().isShowing());
        return fragment;
    }

    /**
     * Clicks the child whose index is the type's ordinal; smileyDialog shows that order as
     * TERRIBLE, BAD, OKAY, GOOD, GREAT.
     */
    void tapSmiley(DialogFragment fragment, SmileyRating.Type type) {
        ((ViewGroup) fragment.getView().findViewById(R.id.smile_rating)).getChildAt(type.ordinal()).performClick();
    }

    String texts(DialogFragment fragment) {
        // Joins the feedback and action button texts with " / ", for example rate_on_store /
        // rate_store after a high rating.
        return ((TextView) fragment.getView().findViewById(R.id.feedback)).getText() + " / "
                + ((TextView) fragment.getView().findViewById(R.id.action)).getText();
    }

    /** Presses the action button; the dialog always closes. */
    void pressAction(DialogFragment fragment) {
        // The dialog is held before the click so it can still be checked after the fragment is
        // removed.
        Dialog dialog = fragment.getDialog();
        fragment.getView().findViewById(R.id.action).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(fragment.isAdded());
    }

    @Test
    public void smileyDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = openSmileys(activity);
        ViewGroup smileys = fragment.getView().findViewById(R.id.smile_rating);
        // Children 0 to 4 carry the labels terrible to great, the ordinal order tapSmiley relies
        // on.
        int[] titles = {R.string.terrible, R.string.bad, R.string.okay, R.string.good, R.string.great};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(app.getString(titles[i]), ((TextView) smileys.getChildAt(i)).getText().toString());
        }
        // GOOD leads to the store: the action opens this package's market details page.
        tapSmiley(fragment, SmileyRating.Type.GOOD);
        assertEquals(app.getString(R.string.rate_on_store) + " / " + app.getString(R.string.rate_store), texts(fragment));
        pressAction(fragment);
        assertEquals("market://details?id=" + app.getPackageName(), started().getData().toString());

        fragment = openSmileys(activity);
        // BAD asks for feedback instead, and the action starts nothing.
        tapSmiley(fragment, SmileyRating.Type.BAD);
        assertEquals(app.getString(R.string.help_improve) + " / " + app.getString(R.string.okay), texts(fragment));
        pressAction(fragment);
        assertNull(started());
    }

    @Test
    public void smileyBranches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Nothing chosen yet counts as a low rating.
        pressAction(openSmileys(activity));
        // With no smiley tapped, the action starts nothing, just as after a low rating.
        assertNull(started());

        // GREAT is chosen by itself after two seconds.
        DialogFragment fragment = openSmileys(activity);
        // Two seconds of looper time with no tap select GREAT, giving the store texts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.rate_on_store) + " / " + app.getString(R.string.rate_store), texts(fragment));
        // Without a store app the web store page opens instead.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes an intent that nothing resolves fail to start, and no market
        // handler is registered in this test, so only the http intent starts.
        handles("http");
        pressAction(fragment);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), started().getData().toString());

        // OKAY and TERRIBLE act like BAD: feedback text, an Okay button and nothing started.
        for (SmileyRating.Type low : new SmileyRating.Type[] {SmileyRating.Type.OKAY, SmileyRating.Type.TERRIBLE}) {
            fragment = openSmileys(activity);
            tapSmiley(fragment, low);
            assertEquals(app.getString(R.string.help_improve) + " / " + app.getString(R.string.okay), texts(fragment));
            pressAction(fragment);
            assertNull(started());
        }
    }
}
