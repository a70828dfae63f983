// Stand-in for Google Mobile Ads' RewardedInterstitialAd (not served here): a load succeeds on the
// main looper with a plain ad (or fails, when a test asks MobileAds to); a show reports shown, earns
// a reward, then reports dismissed.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        MobileAds.load(adUnitId, new RewardedInterstitialAd(adUnitId), loadCallback);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        MobileAds.show(adUnitId, callback, () -> {
            if (listener != null) {
                listener.onUserEarnedReward(new RewardItem() {
                });
            }
        });
    }
}
