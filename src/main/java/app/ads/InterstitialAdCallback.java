/*
 * Keeps the shared Funimate.rewardedLoaded flag in step with the full-screen ad's lifecycle: every
 * event clears the flag. A failure to show and a successful show also call Funimate.loadRewardedAd
 * so that another ad is fetched.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.initialize.Funimate.AdLoadCallback;

public class InterstitialAdCallback extends FullScreenContentCallback {

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        // Dismissal only clears the flag; no new load is started here.
        Funimate.rewardedLoaded = false;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        Funimate.rewardedLoaded = false;
        Funimate.loadRewardedAd();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Funimate.rewardedLoaded = false;
        super.onAdShowedFullScreenContent();
        Funimate.loadRewardedAd();
    }

    public InterstitialAdCallback(AdLoadCallback adLoadCallback) {}
}
