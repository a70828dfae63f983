/*
 * Change handler for a list setting that applies the new choice by hand: it updates the summary
 * and the stored value, then tells the hosting activity through DismissListener.onDismiss2.
 * Picking the value that is already set does nothing.
 */
package app.player;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.listener.DismissListener;

public class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment fragment;
  public final ListPreference listPreference;

  public ListPreferenceChangeListener(SettingsFragment fragment, ListPreference listPreference) {
    this.fragment = fragment;
    this.listPreference = listPreference;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String[] pickedValue = new String[1];
    pickedValue[0] = listPreference.getValue();

    // The comparison ignores case, so a value differing from the current one only in case counts
    // as unchanged.
    if (!newValue.toString().equalsIgnoreCase(pickedValue[0])) {
      int val = listPreference.findIndexOfValue(newValue.toString());
      // The summary shows the entry label at the same index as the picked value, not the raw
      // value.
      preference.setSummary(listPreference.getEntries()[val]);
      listPreference.setValue(newValue.toString());

      if(fragment.getLifecycleActivity() != null) {
        ((DismissListener)fragment.getLifecycleActivity()).onDismiss2();
      }
    }

    // Returning false stops the framework from storing newValue itself; setValue above has already
    // stored it.
    return false;
  }
}
