// Stand-in for Google Mobile Ads' LoadAdError (not served here). The stand-in's loads fail only
// when a test asks MobileAds to (testFailNextLoads).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
