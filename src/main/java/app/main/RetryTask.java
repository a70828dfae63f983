/*
 * Runs on the activity's handler after a billing failure: it restarts the client's connection with
 * a new AdLoadCallback and then raises billingRetryCount.
 */
package app.main;

import corps.ai.funimatedownloader.activities.MainActivity;

public class RetryTask implements Runnable{
    public final MainActivity activity;

    public RetryTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.billingClient.startConnection(new AdLoadCallback(activity));
        activity.billingRetryCount++;
    }
}
