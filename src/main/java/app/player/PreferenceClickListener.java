package app.player;

import androidx.preference.Preference;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
  public static final PreferenceClickListener instance = new PreferenceClickListener();

  /**
   * Called when a Preference has been clicked.
   *
   * @param preference The Preference that was clicked.
   * @return True if the click was handled.
   */
  @Override
  public final boolean onPreferenceClick(Preference preference) {
    SettingsFragment.ignoreClick(preference);
    return true;
  }

  private PreferenceClickListener() {
  }
}
