/*
 * Listens for the billing client's setup result and disconnection, not for ad loading. Code 0
 * hands the activity to MainActivity.onBillingReady. Codes -3, -1 and 2, and any disconnect, post
 * a RetryTask on the activity's handler after 3000 ms. Any other code ends the attempt.
 */
package app.main;

import corps.ai.funimatedownloader.activities.MainActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class AdLoadCallback implements BillingClientStateListener {
    public final MainActivity activity;

    public AdLoadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult formError) {
        if (formError.getResponseCode() == 0) {
            MainActivity.onBillingReady(activity);
        } else if (formError.getResponseCode() == -3 || formError.getResponseCode() == -1 || formError.getResponseCode() == 2) {
            // The count is only read here and raised in RetryTask, so retries stop once five
            // RetryTask runs have raised it to 5.
            if (activity.billingRetryCount < 5) {
                activity.handler.postDelayed(new RetryTask(activity), 3000);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (activity.billingRetryCount < 5) {
            activity.handler.postDelayed(new RetryTask(activity), 3000);
        }
    }
}
