// Stand-in for Google Mobile Ads' NativeAd (not served here): the stand-in's native ad is plain
// text (a headline) with no images.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    protected NativeAd() {
    }

    public abstract String getHeadline();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
