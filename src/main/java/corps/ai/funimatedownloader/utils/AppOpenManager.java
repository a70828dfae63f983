/*
 * Shows app-open ads when the app comes to the foreground, unless the user is premium. The manager
 * registers for activity callbacks to track the current activity and for process lifecycle events
 * to react to ON_START. On each start it shows the cached ad if one is fresh and none is on
 * screen; otherwise it loads a new ad. A completed load stores the ad and its load time and
 * attaches an AppOpenCallback, which reaches this manager through AppOpenManagerOwner.
 */
package corps.ai.funimatedownloader.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.extractor.AppOpenCallback;
import app.extractor.MediaUtils;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Static flag read in onStart to avoid showing a second ad; nothing in this class sets it.
     */
    public static boolean adShowing;
    public AppOpenAd.AppOpenAdLoadCallback loadCallback;
    public final Funimate application;
    /**
     * Set to the last started or resumed activity, and cleared when any activity is destroyed,
     * even one that is not current.
     */
    public Activity currentActivity;

    public AppOpenAd appOpenAd = null;

    /** The app-open load callback; hands AppOpenCallback back its manager. */
    public class AppOpenManagerOwner extends AppOpenAd.AppOpenAdLoadCallback {
        public AppOpenManager getAppOpenManager() {
            return AppOpenManager.this;
        }
    }

    public long loadTime = 0;
    /**
     * Registering here means the manager receives both kinds of callback from construction on.
     */
    public AppOpenManager(Funimate myApplication) {
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void loadAd() {

        // A fresh cached ad makes the load a no-op.
        if(isAdAvailable())
            return;

        loadCallback =
                new AppOpenManagerOwner() {

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded( appOpenAd);
                        AppOpenManager.this.appOpenAd = ad;
                        // Load time starts the four-hour freshness window used by isAdAvailable.
                        AppOpenManager.this.loadTime = (new Date()).getTime();
                        AppOpenManager.this.appOpenAd.setFullScreenContentCallback(new AppOpenCallback(this));
                    }
                };
        MediaUtils.isSupported();
        AdRequest request = new AdRequest
                .Builder()
                .build();
        AppOpenAd.load(
                this.application, application.getString(R.string.open_ad), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }


    /** Check if ad exists and was loaded less than four hours ago. */
    public boolean isAdAvailable() {
        // 14400000 ms is 4 × 60 × 60 × 1000, so an ad loaded 3h59m ago is still shown and one
        // loaded 4h ago is not.
        return appOpenAd != null && (new Date()).getTime() - this.loadTime < 14400000L;
    }






    /** LifecycleObserver method that shows the app open ad when the app moves to foreground, or loads one. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!Funimate.settings.isPremium()) {
            if (!adShowing && isAdAvailable()) {
                Log.d("AppOpenManager", "Will show ad.");

                // Shows the ad over the activity tracked by the lifecycle callbacks.
                appOpenAd.show(currentActivity);
            } else {
                Log.d("AppOpenManager", "Can not show ad.");

                // This branch also runs while an ad is showing; loadAd then returns at once if the
                // cached ad is still fresh.
                loadAd();
            }
        }
        Log.d("AppOpenManager", "onStart");
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }


}
