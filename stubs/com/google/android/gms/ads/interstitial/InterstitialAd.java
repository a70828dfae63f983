// Stand-in for Google Mobile Ads' InterstitialAd (not served here): a load succeeds on the main
// looper with a plain ad (or fails, when a test asks MobileAds to); a show reports shown (and an
// impression), then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {

    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = MobileAds.recordLoad(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    loadCallback.onAdFailedToLoad(error);
                    return;
                }
                loadCallback.onAdLoaded(new PlainInterstitialAd(adUnitId));
            }
        });
    }

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static final class PlainInterstitialAd extends InterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback callback;

        PlainInterstitialAd(String adUnitId) {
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
        public void show(Activity activity) {
            final FullScreenContentCallback shown = callback;
            if (shown == null) {
                return;
            }
            MobileAds.recordShow(adUnitId);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    shown.onAdShowedFullScreenContent();
                    shown.onAdImpression();
                }
            });
            main.post(new Runnable() {
                @Override
                public void run() {
                    shown.onAdDismissedFullScreenContent();
                }
            });
        }
    }
}
