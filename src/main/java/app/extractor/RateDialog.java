package app.extractor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * The launch-count rating prompt. RateRunnable counts the launches in preferencesName and calls
 * showDialog once launchesUntilPrompt and daysUntilPrompt are reached.
 */
public class RateDialog {

    /**
     * Set by the caller to learn which dialog it is listening to.
     */
    public interface OnRateListener {
    }

    public final Context context;
    public final String packageName;
    public String urlFormat = "market://details?id=%s";
    public String preferencesName = "rate_dialog";
    public String dontShowAgainKey = "dont_show_again";
    public String launchCountKey = "launch_count";
    public String firstLaunchKey = "first_launch_time";
    public int daysUntilPrompt = 3;
    public int launchesUntilPrompt = 7;
    public String title;
    public String message;
    public String rateText;
    public String laterText;
    public String noThanksText;
    public Intent rateIntent;
    public OnRateListener rateListener;

    public RateDialog(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Rate now opens rateIntent, later does nothing more, no thanks sets dontShowAgainKey so the
     * prompt never shows again.
     */
    public void showDialog(Context context, SharedPreferences.Editor editor, long firstLaunchTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(rateText, (dialog, which) -> {
            context.startActivity(rateIntent);
            dialog.dismiss();
        });
        builder.setNeutralButton(laterText, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(noThanksText, (dialog, which) -> {
            editor.putBoolean(dontShowAgainKey, true).apply();
            dialog.dismiss();
        });
        builder.show();
    }
}
