/*
 * Configures a RateDialog for MainActivity with texts from resources and a store intent, then
 * counts launches in shared preferences and shows the dialog once enough launches and days have
 * passed. Nothing is counted or shown when no app can handle the intent or the don't-show-again
 * flag is set.
 */
package corps.ai.funimatedownloader.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import corps.ai.funimatedownloader.R;

import app.extractor.RateDialog;

public class RateRunnable implements Runnable {

    public final MainActivity activity;

    public RateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RateDialog rateDialog = new RateDialog(activity);
        rateDialog.rateListener = new RateDialogListener(this);
        // With 0 days and 3 launches, the first two counted runs give counts 1 and 2 and show
        // nothing. The third gives 3 >= 3, and the day test passes at once because the wait is 0
        // ms.
        rateDialog.daysUntilPrompt = 0;
        rateDialog.launchesUntilPrompt = 3;
        String title = activity.getString(R.string.rate_this_app);
        String message = activity.getResources().getString(R.string.rate_notes);
        String rate = activity.getString(R.string.rate_now);
        String later = activity.getString(R.string.later);
        String noThanks = activity.getString(R.string.no_thanks);
        rateDialog.title = title;
        rateDialog.message = message;
        rateDialog.rateText = rate;
        rateDialog.laterText = later;
        rateDialog.noThanksText = noThanks;
        // The store link is urlFormat filled in with packageName through String.format.
        rateDialog.rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(rateDialog.urlFormat, rateDialog.packageName)));
        // Launches are only counted when some activity can handle the rate intent
        if (rateDialog.context.getPackageManager().queryIntentActivities(rateDialog.rateIntent, 0).size() > 0) {
            SharedPreferences preferences = rateDialog.context.getSharedPreferences(rateDialog.preferencesName, 0);
            SharedPreferences.Editor editor = preferences.edit();
            if (!preferences.getBoolean(rateDialog.dontShowAgainKey, false)) {
                long launchCount = preferences.getLong(rateDialog.launchCountKey, 0L) + 1L;
                editor.putLong(rateDialog.launchCountKey, launchCount);
                long firstLaunchTime = preferences.getLong(rateDialog.firstLaunchKey, 0L);
                // The first launch time is stored once, on the first counted run, and is kept
                // after that.
                if (firstLaunchTime == 0L) {
                    firstLaunchTime = System.currentTimeMillis();
                    editor.putLong(rateDialog.firstLaunchKey, firstLaunchTime);
                }
                editor.apply();
                // 86400000 ms per day
                if (launchCount >= rateDialog.launchesUntilPrompt && System.currentTimeMillis() >= rateDialog.daysUntilPrompt * 86400000L + firstLaunchTime) {
                    try {
                        // showDialog receives the same editor and first launch time; any exception
                        // it throws is printed and ignored.
                        rateDialog.showDialog(rateDialog.context, editor, firstLaunchTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
