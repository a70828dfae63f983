package app.player;

import androidx.preference.Preference;

import c.b.k.i_2;

import corps.ai.funimatedownloader.R;

public class DisclaimerPreferenceClickListener implements Preference.e_2 {
    public final SettingsFragment settingsFragment;

    public DisclaimerPreferenceClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean a(Preference preference) {
        if (settingsFragment.getContext() != null) {
            i_2.a builder = new i_2.a(settingsFragment.getContext());
            builder.a.o = false;
            builder.h(R.layout.disclaimer);
            builder.f(settingsFragment.getString(R.string.okay), DismissDialogListener.instance);
            builder.i();
        }
        return true;
    }
}
