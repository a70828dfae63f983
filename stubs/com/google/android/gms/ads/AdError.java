// Stand-in for Google Mobile Ads' AdError (not served here): the app only passes it on and reads
// nothing from it.
package com.google.android.gms.ads;

public class AdError {

    public AdError(int code, String message, String domain) {
    }
}
