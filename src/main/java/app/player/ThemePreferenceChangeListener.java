package app.player;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;

import app.extractor.MediaUtils;
import app.listener.MessageListener;

public class ThemePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment fragment;
  public final ListPreference themePreference;

  public ThemePreferenceChangeListener(SettingsFragment fragment, ListPreference themePreference) {
    this.fragment = fragment;
    this.themePreference = themePreference;
  }

  /**
   * Called when a Preference has been changed by the user. This is
   * called before the state of the Preference is about to be updated and
   * before the state is persisted.
   *
   * @param preference The changed Preference.
   * @param newValue   The new value of the Preference.
   * @return True to update the state of the Preference with the new value.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Returns false in all cases, so the preference framework never stores newValue itself. A
    // value equal to the old one ignoring case, such as "day" for "DAY", does nothing.
    String[] pickedValue = new String[1];
    pickedValue[0] = themePreference.getValue();

    if (!newValue.toString().equalsIgnoreCase(pickedValue[0])) {
      int val = themePreference.findIndexOfValue(newValue.toString());
      preference.setSummary(themePreference.getEntries()[val]);

      //We need to reset the downloads list
      MainActivity.themeChanged = true;
      MainActivity.refreshDownloads = true;

      int mode = 1; //day mode. unless something else sets it
      String str = newValue.toString();

      // For SYSTEM_DEFAULT the mode comes from MediaUtils.getLegacyStorageMode. Any other string
      // never reaches setDefaultNightMode.
      if (str.equalsIgnoreCase("DAY")) {
        mode = 1;
        AppCompatDelegate.setDefaultNightMode(mode);
      } else if (str.equalsIgnoreCase("NIGHT")) {
        mode = 2;
        AppCompatDelegate.setDefaultNightMode(mode);
      } else if (str.equalsIgnoreCase("SYSTEM_DEFAULT")) {
        mode = MediaUtils.getLegacyStorageMode();
        AppCompatDelegate.setDefaultNightMode(mode);
      }
      themePreference.setValue(str);

      if (fragment.getView() != null) {
        Snackbar.make(
                fragment.getView(),
                fragment.getResources().getString(R.string.preparing_download_list),
                Snackbar.LENGTH_SHORT)
                .show();
      }

      if (fragment.getLifecycleActivity() != null) {
        ((MessageListener)fragment.getLifecycleActivity()).showMessage(str, pickedValue[0]);
      }
    }

    return false;
  }
}
