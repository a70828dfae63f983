/*
 * Handles a full-screen ad's content events; only the failure to show is overridden, and it calls
 * Funimate.showInterstitialAd with the owner's activity after the default handling runs.
 */
package app.main;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

public class AdFullScreenCallback extends FullScreenContentCallback {
    public final MainActivity.AdCallbackOwner owner;

    public AdFullScreenCallback(MainActivity.AdCallbackOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        Funimate.showInterstitialAd(owner.activity);
    }
}
