package app.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.listener.FragmentNavigator;

import c.u.j_2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import corps.ai.funimatedownloader.R;

public class SettingsFragment extends c.u.f_2 {

///
    /// Attaches OnPreferenceChangeListener so that the preference's summary updates
    /// whenever the preference value is changed.
    ///

    public final void bindPreference(Preference preference) {
        Preference.d_2 onChangeListener = changeListener;
        preference.g = onChangeListener;

        try {
            onChangeListener.a(preference, (preference instanceof CheckBoxPreference
            || preference instanceof SwitchPreferenceCompat)
            ? j_2.a(preference.c_4)
            .getBoolean(preference.o_2, false)
            : j_2.a(preference.c_4)
            .getString(preference.o_2, ""));


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final Preference.d_2 changeListener = this::onPreferenceChange;

    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        CharSequence summary;
        if (preference instanceof CheckBoxPreference) {
            switch (preference.o_2) {
                case "play_sound":
                case "vibration":
                    summary = ((Boolean) value).booleanValue() ? this.getString(R.string.enabled) : this.getString(R.string.Disabled);
                    break;
                default:
                    return true;
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.U(stringValue);
            summary = ((ListPreference) preference).W[prefIndex];
        } else if(preference instanceof SwitchPreferenceCompat) {
            preference.w = value;
            return true;
        }else{
            summary = value.toString();
        }
        preference.O(summary);
        return true;
    }

    public boolean openNotificationSettings(Preference preference) {

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getLifecycleActivity().getPackageName());
            startActivity(intent);
        } else {

            Snackbar snackbar = Snackbar.i(getView(), R.string.available_on_android_8, Snackbar.LENGTH_LONG);
            int color = getResources().getColor(R.color.colorAccent);
            ((SnackbarContentLayout) snackbar.c_4.getChildAt(0)).getActionView().setTextColor(color);
            snackbar.n();
        }
        return true;
    }

    public static boolean ignoreClick(Preference preference) {
        return true;
    }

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
        Intent intent = new Intent();
        getLifecycleActivity().setResult(Activity.RESULT_OK, intent);
        getLifecycleActivity().onBackPressed();
        return true;
    }
}
