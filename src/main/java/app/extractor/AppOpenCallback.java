/*
 * Keeps an app-open ad manager's state in step with the ad's full-screen events. Showing sets the
 * static adShowing flag shared across managers; dismissal clears the owner's held ad and that
 * flag, then asks it to load another. Failing to show changes nothing.
 */
package app.extractor;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import corps.ai.funimatedownloader.utils.AppOpenManager;

public class AppOpenCallback extends FullScreenContentCallback {

    public final AppOpenManager.AppOpenManagerOwner owner;

    public AppOpenCallback(AppOpenManager.AppOpenManagerOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AppOpenManager appOpenManager = owner.getAppOpenManager();
        appOpenManager.appOpenAd = null;
        AppOpenManager.adShowing = false;
        appOpenManager.loadAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    @Override
    public void onAdShowedFullScreenContent() {
        AppOpenManager.adShowing = true;
    }
}
