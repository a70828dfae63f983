/*
 * Builds the settings screen from R.xml.preferences and wires each entry. List, checkbox and
 * switch entries get summaries or stored values through bindPreference and onPreferenceChange. The
 * remaining entries get click handlers for notification settings, the privacy link, the disclaimer
 * dialog, the version and closing. The theme and language lists also get their own change
 * listeners after binding, and switch values are read from and written to the shared settings
 * object rather than only the default shared preferences.
 */
package app.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.listener.FragmentNavigator;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

public class SettingsFragment extends PreferenceFragmentCompat {

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        ListPreference themePreference = findPreference("app_theme");
        bindPreference(themePreference);
        // Set after bindPreference, so this listener replaces changeListener, and bindPreference's
        // only effect on this entry is the initial summary.
        themePreference.setOnPreferenceChangeListener(new ThemePreferenceChangeListener(this, themePreference));
        ListPreference languagePreference = findPreference("language");
        bindPreference(languagePreference);
        languagePreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(this, languagePreference));
        bindPreference(findPreference("play_sound"));
        bindPreference(findPreference("vibration"));
        // The switches show and store their values in the file PrefsStore reads, not the default file.
        SwitchPreferenceCompat autoDownload = findPreference("AUTO_DOWNLOAD");
        autoDownload.setChecked(Funimate.settings.isAutoDownload());
        bindPreference(autoDownload);
        SwitchPreferenceCompat runBackground = findPreference("RUN_BACKGROUND");
        runBackground.setChecked(Funimate.settings.isRunBackground());
        bindPreference(runBackground);
        findPreference("notification_settings").setOnPreferenceClickListener(this::openNotificationSettings);
        findPreference("privacy_policy").setOnPreferenceClickListener(new PrivacyLinkClickListener(this));
        findPreference("disclaimer").setOnPreferenceClickListener(new DisclaimerPreferenceClickListener(this));
        findPreference("version").setOnPreferenceClickListener(PreferenceClickListener.instance);
        findPreference("close").setOnPreferenceClickListener(this::notifyActivityClick);
    }

///
    /// Attaches OnPreferenceChangeListener so that the preference's summary updates
    /// whenever the preference value is changed.
    ///

    public final void bindPreference(Preference preference) {
        // Installs the shared changeListener, then calls it once by hand with the currently stored
        // value, so the summary is filled before any change. Checkbox and switch entries read a
        // boolean from the default shared preferences (false when missing), all others a string
        // ("" when missing). For a switch this reaches the switch branch of onPreferenceChange,
        // which writes that value into the settings editor.
        Preference.OnPreferenceChangeListener onChangeListener = changeListener;
        preference.setOnPreferenceChangeListener(onChangeListener);

        try {
            onChangeListener.onPreferenceChange(preference, (preference instanceof CheckBoxPreference
            || preference instanceof SwitchPreferenceCompat)
            ? PreferenceManager.getDefaultSharedPreferences(preference.getContext())
            .getBoolean(preference.getKey(), false)
            : PreferenceManager.getDefaultSharedPreferences(preference.getContext())
            .getString(preference.getKey(), ""));


        } catch (Exception ex) {
            // Any exception from the lookup or the listener, such as a ClassCastException when the
            // stored type differs from the one requested, is printed and ignored.
            ex.printStackTrace();
        }

    }

    /**
     * Kept as a field so every bound preference shares one listener instance that delegates to
     * onPreferenceChange.
     */
    public final Preference.OnPreferenceChangeListener changeListener = this::onPreferenceChange;

    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        CharSequence summary;
        if (preference instanceof CheckBoxPreference) {
            switch (preference.getKey()) {
                case "play_sound":
                // Only these two checkbox keys get an enabled or disabled summary; any other
                // checkbox returns true early and keeps its summary.
                case "vibration":
                    summary = ((Boolean) value).booleanValue() ? this.getString(R.string.enabled) : this.getString(R.string.Disabled);
                    break;
                default:
                    return true;
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            // Maps the stored value to its display entry. For example, values [a, b] with entries
            // [Light, Dark] and value b give index 1 and the summary Dark, while an unknown value
            // gives index -1 and a null summary.
            summary = prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null;
        } else if(preference instanceof SwitchPreferenceCompat) {
            // Switches get no summary: the new value becomes the default and is written through
            // the settings editor with apply(), which saves asynchronously.
            preference.setDefaultValue(value);
            Funimate.settings.getEditor().putBoolean(preference.getKey(), (Boolean) value).apply();
            return true;
        }else{
            summary = value.toString();
        }
        preference.setSummary(summary);
        return true;
    }

    public boolean openNotificationSettings(Preference preference) {

        Intent intent;
        // The per-app notification settings screen exists only from Android 8.0 (API 26), so older
        // versions get a Snackbar saying so instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getLifecycleActivity().getPackageName());
            startActivity(intent);
        } else {

            Snackbar snackbar = Snackbar.make(getView(), R.string.available_on_android_8, Snackbar.LENGTH_LONG);
            int color = getResources().getColor(R.color.colorAccent);
            ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(color);
            snackbar.show();
        }
        return true;
    }

    /**
     * Accepts any preference and reports the click as handled, doing nothing else.
     */
    public static boolean ignoreClick(Preference preference) {
        return true;
    }

    /**
     * Needs the host activity to implement FragmentNavigator. A failed cast or any error from
     * onBackPressed2 is printed, and the click still counts as handled.
     */
    public boolean notifyActivityClick(Preference preference) {
        if (getLifecycleActivity() != null) {
            try {
                ((FragmentNavigator) getLifecycleActivity()).onBackPressed2();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item sets RESULT_OK with an empty intent on the host activity and then
        // performs a back press.
        Intent intent = new Intent();
        getLifecycleActivity().setResult(Activity.RESULT_OK, intent);
        getLifecycleActivity().onBackPressed();
        return true;
    }
}
