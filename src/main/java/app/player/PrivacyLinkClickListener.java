/*
 * Opens the privacy policy web address from the settings screen, using the owning SettingsFragment
 * to start the viewer activity.
 */
package app.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

public class PrivacyLinkClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment settingsFragment;

    public PrivacyLinkClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Uri uri = Uri.parse("https://policies.example/privacy/app");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // First tries an intent flagged for no history, a new document and multiple tasks. When no
    // activity matches, it retries with a plain ACTION_VIEW intent, and gives up silently if that
    // also finds no viewer.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
        settingsFragment.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
        Intent fallbackintent = new Intent(Intent.ACTION_VIEW,
                uri);
        try {
            settingsFragment.startActivity(fallbackintent);
        } catch (ActivityNotFoundException noViewer) {
            // No app on the device can view the link: the tap does nothing.
        }
    }
        // The click is reported as handled whatever the outcome of starting the viewer.
        return true;
    }
}
