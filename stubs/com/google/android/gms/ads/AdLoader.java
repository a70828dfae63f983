// Stand-in for Google Mobile Ads' AdLoader (not served here): each loadAd succeeds on the main
// looper with a plain native ad, handed to the forNativeAd listener, then AdListener.onAdLoaded (or
// fails to AdListener.onAdFailedToLoad, when a test asks MobileAds to).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private boolean loading;

    AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The request is ignored, and the outcome is settled at once by MobileAds.recordLoad, then
     * delivered on a later main-looper turn.
     */
    public void loadAd(AdRequest adRequest) {
        loading = true;
        final LoadAdError error = MobileAds.recordLoad(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (error != null) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdLoaded(new PlainNativeAd());
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        final String adUnitId;
        NativeAd.OnNativeAdLoadedListener nativeAdListener;
        AdListener adListener;

        /**
         * The context is ignored.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static final class PlainNativeAd extends NativeAd {
        @Override
        public String getHeadline() {
            // Every loaded native ad has this fixed headline and no images, body or icon.
            return "Ad";
        }
    }
}
