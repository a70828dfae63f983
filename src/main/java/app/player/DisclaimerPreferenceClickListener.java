/*
 * Handles a click on the settings screen's disclaimer entry by showing the same non-cancelable
 * disclaimer dialog as the about screen, built on the owning SettingsFragment's context.
 */
package app.player;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import corps.ai.funimatedownloader.R;

public class DisclaimerPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment settingsFragment;

    public DisclaimerPreferenceClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (settingsFragment.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.getContext());
            builder.setCancelable(false);
            builder.setView(R.layout.disclaimer);
            builder.setPositiveButton(settingsFragment.getString(R.string.okay), DismissDialogListener.instance);
            builder.show();
        }
        // Returns true even when the fragment has no context and nothing is shown, so the click
        // always counts as handled.
        return true;
    }
}
