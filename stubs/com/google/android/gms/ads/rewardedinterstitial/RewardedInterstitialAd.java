// Stand-in for Google Mobile Ads' RewardedInterstitialAd (not served here): a load succeeds on the
// main looper with a plain ad (or fails, when a test asks MobileAds to); a show reports shown (and
// an impression), earns a reward of 1, then reports dismissed.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class RewardedInterstitialAd {

    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final RewardedInterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = MobileAds.recordLoad(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    loadCallback.onAdFailedToLoad(error);
                    return;
                }
                loadCallback.onAdLoaded(new PlainRewardedInterstitialAd(adUnitId));
            }
        });
    }

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);

    private static final class PlainRewardedInterstitialAd extends RewardedInterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback callback;

        PlainRewardedInterstitialAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity, final OnUserEarnedRewardListener listener) {
            final FullScreenContentCallback shown = callback;
            MobileAds.recordShow(adUnitId);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (shown != null) {
                        shown.onAdShowedFullScreenContent();
                        shown.onAdImpression();
                    }
                    if (listener != null) {
                        listener.onUserEarnedReward(new RewardItem() {
                            @Override
                            public int getAmount() {
                                return 1;
                            }

                            @Override
                            public String getType() {
                                return "reward";
                            }
                        });
                    }
                }
            });
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (shown != null) {
                        shown.onAdDismissedFullScreenContent();
                    }
                }
            });
        }
    }
}
