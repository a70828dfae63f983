/*
 * Drives the settings screen through Robolectric as a user would: before each test a fresh
 * MainActivity is built, Settings is opened from its options menu, and the tests then tap
 * preference rows and pick entries in their list dialogs. They check what lands in
 * SharedPreferences and Funimate.settings, the row summaries, whether MainActivity was recreated,
 * and which intents were started. settings() looks the fragment up by tag on whatever activity the
 * controller holds now, so the helpers keep working after a theme or language change replaces the
 * activity. tap() forces a layout before clicking, and choose() builds on tap(). Each step idles
 * the main looper so posted work has run before any assertion.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.SettingsFragment;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;

/**
 * The settings screen, opened from MainActivity's options menu; its rows are tapped and its list
 * dialogs answered as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Held instead of the activity itself, because a recreation swaps the activity that
     * controller.get() returns; the tests compare controller.get() before and after a choice to
     * tell whether recreation happened.
     */
    ActivityController<MainActivity> controller;
    /**
     * The default preferences file, read directly to check the value each row wrote.
     */
    SharedPreferences prefs;

    /**
     * The stale delegates must be cleared before the new activity registers its own. The main
     * looper is idled after setup and again after the menu click, so the settings fragment
     * transaction has committed before any test looks it up by tag.
     */
    @Before
    public void openSettings() throws Exception {
        // Activities of earlier tests in this JVM stay registered with AppCompat, and a night mode
        // change would recreate them too, on windows that are long gone.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is read by reflection and forced accessible; get(null) reads it as a static
        // field.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Settings is opened through the same menu item a user taps, not by adding the fragment by
        // hand.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_settings);
        ShadowLooper.idleMainLooper();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The settings screen of the current MainActivity (a new theme or language recreates it). */
    SettingsFragment settings() {
        // Returns null once Settings has been closed, which the last check of listenersBranches
        // relies on.
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
    }

    /** Taps the preference's row in the list. */
    void tap(String key) {
        RecyclerView list = settings().getListView();
        // The preference adapter maps a key to its adapter position, so rows are found by key and
        // not by a fixed index that would shift whenever rows are added or moved.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // scrollToPosition only asks for a scroll. Measuring and laying out the list at its
        // current size makes RecyclerView bind that row now; without this,
        // findViewHolderForAdapterPosition can return null for a row that is off screen.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a list preference's row, then the entry at index in the dialog it opens. */
    void choose(String key, int index) {
        tap(key);
        // The preference library shows a list preference's dialog as a DialogFragment under this
        // tag, in the settings fragment's parent manager.
        DialogFragment dialogFragment = (DialogFragment) settings().getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView entries = ((AlertDialog) dialogFragment.getDialog()).getListView();
        // The entry view is taken by index among the list's laid-out children, so index counts
        // from the first entry shown in the dialog.
        entries.performItemClick(entries.getChildAt(index), index, entries.getItemIdAtPosition(index));
        ShadowLooper.idleMainLooper();
    }

    /**
     * String.valueOf turns a null summary into "null" instead of throwing, so a failed comparison
     * still reports a readable value.
     */
    String summary(String key) {
        return String.valueOf(settings().findPreference(key).getSummary());
    }

    /** Whether the view or one inside it is a TextView showing text. */
    static boolean shows(View view, String text) {
        // Depth-first search: the view itself is matched first, then each child in order. The loop
        // condition rechecks ViewGroup on every pass, so a plain view skips the loop and returns
        // false.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void settingsScreenAsAUserUsesIt() {
        // Counts the adapter's rows; adding or removing a row on the preference screen changes
        // this number.
        assertEquals(11, settings().getListView().getAdapter().getItemCount());
        assertEquals("System default", summary("app_theme"));

        MainActivity before = controller.get();
        // Entries are picked by position. In the theme dialog 0 is Day, 1 is Night and 2 is System
        // default, as the stored values DAY, NIGHT and SYSTEM_DEFAULT show here and in
        // listenersBranches.
        choose("app_theme", 1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("NIGHT", prefs.getString("app_theme", null));
        // A theme change recreates MainActivity, so the controller now holds a different instance.
        assertNotSame(before, controller.get());
        assertEquals("Night", summary("app_theme"));
        // The recreated activity keeps the downloads screen hidden under Settings.
        assertFalse(controller.get().findViewById(R.id.tabs).isShown());
        // The same choice again does nothing.
        before = controller.get();
        choose("app_theme", 1);
        assertSame(before, controller.get());
        assertEquals("NIGHT", Funimate.settings.getAppTheme());

        // Entry 2 of the language dialog stores "es". The check that follows compares against the
        // activity kept after the repeated theme choice, so it shows that the language change
        // alone recreated it.
        choose("language", 2);
        assertEquals("es", Funimate.settings.getLanguage());
        assertNotSame(before, controller.get());
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("Español", summary("language"));

        assertEquals("Enabled", summary("play_sound"));
        // A tap toggles the switch row. Its summary follows the stored value, from Enabled to
        // Disabled.
        tap("play_sound");
        assertFalse(prefs.getBoolean("play_sound", true));
        assertEquals("Disabled", summary("play_sound"));

        tap("disclaimer");
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        // The disclaimer text is searched anywhere in the dialog's view tree, so the test does not
        // depend on the dialog's layout.
        assertTrue(shows(disclaimer.getWindow().getDecorView(), controller.get().getString(R.string.disclaimer_text)));
        ((AlertDialog) disclaimer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(disclaimer.isShowing());

        tap("privacy_policy");
        // getNextStartedActivity removes the intent from the queue, so the later null check sees
        // only what the second tap started.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        // With no app able to view the link, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("privacy_policy");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void listenersBranches() {
        // themeChanged is static and survives earlier tests in the same JVM, so it is reset first;
        // the assertion then shows that this theme change set it.
        MainActivity.themeChanged = false;
        choose("app_theme", 0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("DAY", prefs.getString("app_theme", null));
        assertTrue(MainActivity.themeChanged);
        // Index 2 stores SYSTEM_DEFAULT and restores MODE_NIGHT_FOLLOW_SYSTEM, the state a fresh
        // run starts in.
        choose("app_theme", 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals("SYSTEM_DEFAULT", prefs.getString("app_theme", null));
        assertEquals("System default", summary("app_theme"));

        // The language already in use: nothing is stored and MainActivity stays.
        MainActivity before = controller.get();
        // Index 0 is the "default" language, which is already active, so the listener returns
        // early and no recreation happens.
        choose("language", 0);
        assertSame(before, controller.get());
        assertEquals("default", Funimate.settings.getLanguage());

        // A fresh run starts with vibration enabled, so the first tap shows Disabled and the
        // second tap restores Enabled and true.
        tap("vibration");
        assertEquals("Disabled", summary("vibration"));
        tap("vibration");
        assertEquals("Enabled", summary("vibration"));
        assertTrue(prefs.getBoolean("vibration", false));

        // The switches write where PrefsStore reads.
        tap("AUTO_DOWNLOAD");
        assertTrue(Funimate.settings.isAutoDownload());
        tap("RUN_BACKGROUND");
        assertTrue(Funimate.settings.isRunBackground());
        tap("RUN_BACKGROUND");
        assertFalse(Funimate.settings.isRunBackground());

        // Notification settings opens the system's per-app notification screen, naming this
        // package in EXTRA_APP_PACKAGE.
        tap("notification_settings");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(before.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The version row only shows information; tapping it starts nothing.
        tap("version");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Close removes the settings fragment and shows the downloads container again. The same
        // activity instance is checked here, because no recreation happened since the language
        // choice at index 0.
        tap("close");
        assertEquals(null, settings());
        assertFalse(before.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT").isHidden());
    }
}
