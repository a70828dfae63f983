/*
 * Application class that loads stored preferences at process start, applies the saved language and
 * night mode, registers notification channels on Android 8+, and initializes the Mobile Ads SDK.
 * Ad state lives in static fields. The load methods raise a loading flag. The load callbacks
 * either store the ad, set the loaded flag and reset the retry count, or retry after three
 * seconds, up to five times. The show methods read those flags, and showRewardedAd falls back to
 * showInterstitialAd when no rewarded ad is ready. The static methods read appContext and
 * settings, so onCreate must have run before any of them is called.
 */
package corps.ai.funimatedownloader.initialize;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.utils.AppOpenManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.InterstitialAdCallback;
import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Funimate extends Application {
    
    /**
     * Most recent interstitial, stored by interstitialLoadCallback through setInterstitialAd. It
     * stays non-null after being shown, so interstitialLoaded, not nullness, tells whether it can
     * be shown.
     */
    public static InterstitialAd interstitialAd;
    
    public static Context appContext;
    public static PrefsStore settings;
    public static RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Created when the class is first loaded and bound to that thread's looper. It runs the 3000
     * ms load retries and the delayed AppOpenManager creation.
     */
    public static final Handler handler = new Handler();
    /**
     * Each retry counter is reset to 0 only by a successful load and is raised once per scheduled
     * retry.
     */
    public static int interstitialRetryCount = 0;
    /**
     * rewardedLoaded means rewardedInterstitialAd holds an ad not yet shown. rewardedLoading means
     * a load or a pending retry is in flight. The interstitial pair below follows the same rule.
     */
    public static boolean rewardedLoaded = false;
    public static boolean rewardedLoading = false;
    public static int rewardedRetryCount = 0;
    public static boolean interstitialLoaded = false;
    public static boolean interstitialLoading = false;

    /** The rewarded interstitial's load callback; InterstitialAdCallback is built with it. */
    public static class AdLoadCallback extends RewardedInterstitialAdLoadCallback {
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        settings = new PrefsStore(this);
        MediaUtils.setAppLanguage(this, settings.getLanguage());

        // Ad requests from devices with these ids are served test ads. The configuration is set
        // before MobileAds.initialize so that it covers the first loads.
        List<String> testDeviceIds = Arrays.asList("FDD15CADF071BEA87D91140898B7D844", "C9F18935779E2B95A08CCE3E28B95565");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Premium is checked when SDK initialization finishes, so the first rewarded and
                // interstitial loads start only once the SDK is ready.
                if (!settings.isPremium()) {
                    loadRewardedAd();
                    loadInterstitialAd();
                }
            }
        });

        if (!settings.isPremium())
            handler.postDelayed(() -> new AppOpenManager(Funimate.this), 60000 );

        // Preferences are copied into StorageConfig's static fields so other components can read
        // them without a PrefsStore; BroadCast, for example, reads runInBackground.
        StorageConfig.autoDownload = settings.isAutoDownload();
        StorageConfig.runInBackground = settings.isRunBackground();
        StorageConfig.isSaveEnabled = settings.isDownloadThumb();
        //ensure we have notification channel on app start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();
        appContext = this;
        MediaUtils.setAppLanguage(this, settings.getLanguage());

        WebView wv = new WebView(this);
        wv.destroy();

        // Once the check for unsent crash reports completes, pending reports are sent; the task's
        // Boolean result is not consulted.
        FirebaseCrashlytics.getInstance().checkForUnsentReports().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                FirebaseCrashlytics.getInstance().sendUnsentReports();
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String theme = settings.getAppTheme();
        // The night-mode values are AppCompatDelegate constants: -1 follows the system, 1 is light
        // and 2 is dark. Below Android 10, SYSTEM_DEFAULT follows battery saver instead: power
        // save on gives mode 2, otherwise mode 1.
        if (theme.equalsIgnoreCase("SYSTEM_DEFAULT")) {
            if (MediaUtils.isAndroid10OrLater()) {
                AppCompatDelegate.setDefaultNightMode(-1);
            } else {
                if (Build.VERSION.SDK_INT >= 21 &&
                        pm != null && pm.isPowerSaveMode()) {
                    AppCompatDelegate.setDefaultNightMode(2);
                } else
                    AppCompatDelegate.setDefaultNightMode(1);
            }
            if (AppCompatDelegate.getDefaultNightMode() == -100)
                settings.getEditor().putString("app_theme", "SYSTEM_DEFAULT").apply();
        } else {
            // Any stored theme other than SYSTEM_DEFAULT or NIGHT, in any letter case, ends in
            // light mode 1.
            if (theme.equalsIgnoreCase("NIGHT")) {
                AppCompatDelegate.setDefaultNightMode(2);
            } else {
                AppCompatDelegate.setDefaultNightMode(1);
            }
        }
        // Scan any existing media
        MediaUtils.scanMediaFile(this, (StorageConfig.relativeDownloadPath));
    }
    /**
     * Does not check premium itself; its callers do. Every result, including the retries, lands in
     * the shared interstitialLoadCallback.
     */
    public static void loadInterstitialAd(){
        interstitialLoading = true;
        InterstitialAd.load(appContext, appContext.getString(R.string.interstitial), createAdRequest(), interstitialLoadCallback);
    }
    public static void loadRewardedAd() {
        if (!settings.isPremium()) {
            rewardedLoading = true;
            RewardedInterstitialAd.load(appContext, appContext.getString(R.string.reward_interstitial_ad_id),
                    createAdRequest(), new AdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            rewardedLoaded = false;
                            // Retry example: a first failure with the count at 0 schedules a retry
                            // in 3000 ms, and the count becomes 1. When a failure arrives with the
                            // count at 5, rewardedLoading is cleared and retrying stops. Only
                            // success resets the count, so a later call that fails gets no
                            // retries.
                            if (rewardedRetryCount < 5) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            loadRewardedAd();
                                            rewardedRetryCount++;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 3000);
                            } else {
                                rewardedLoading = false;
                            }

                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                            super.onAdLoaded(Funimate.rewardedInterstitialAd);
                            rewardedRetryCount = 0;
                            rewardedLoading = false;
                            // Stores the ad for showRewardedAd. Its full-screen events go to an
                            // InterstitialAdCallback built with this load callback.
                            Funimate.rewardedInterstitialAd = rewardedInterstitialAd;
                            rewardedLoaded = true;
                            Funimate.rewardedInterstitialAd.setFullScreenContentCallback(new InterstitialAdCallback(this));
                        }
                    });
        }
    }

    /**
     * One callback instance serves every interstitial load. On success it stores the ad and
     * attaches a full-screen callback whose overrides only call the superclass.
     */
    public static final InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            interstitialLoaded = true;
            interstitialLoading = false;
            interstitialRetryCount = 0;
            setInterstitialAd(interstitialAd);
            Funimate.getInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            interstitialLoaded = false;
            // Same rule as the rewarded ad: up to five retries 3000 ms apart. interstitialLoading
            // is cleared only when the retries run out or a load succeeds.
            if (interstitialRetryCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                        interstitialRetryCount ++;
                    }
                }, 3000);
            } else {
                interstitialLoading = false;
            }
        }
    };


    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    /**
     * Returns its argument, so it can be used inline.
     */
    public static InterstitialAd setInterstitialAd(InterstitialAd interstitialAd) {
        Funimate.interstitialAd = interstitialAd;
        return interstitialAd;
    }


    public static Context getContext() {
        return appContext;
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * For a non-premium user, a stored and loaded ad is shown, its flag is cleared and a new load
     * starts. A stored ad that is still loading makes the method return at once. In every other
     * case, including no stored ad, nothing is shown and a new load starts.
     */
    public static void showInterstitialAd(Activity activity) {
        if (!settings.isPremium()) {
            MediaUtils.isSupported();

            if (interstitialAd != null) {
                Log.d("TikTok", "showAdd: ad not null");
                if (interstitialLoaded) {
                    Log.d("TikTok", "showAdd");
                    interstitialAd.show(activity);
                    interstitialLoaded = false;
                } else if (interstitialLoading) {
                    Log.d("TikTok", "showAdd: add is loading setting listener");
                    Log.d("TikTok", "showAdd: loading");
                    return;
                } else
                    Log.d("TikTok", "showAdd: add not loaded or loading, so show on load");
            } else Log.d("TikTok", "showAdd: add null");
            loadInterstitialAd();
        }
    }

    /**
     * Shows a loaded rewarded ad without acting on the reward, then preloads the next one.
     * Otherwise it starts a rewarded load unless one is already running, and shows an interstitial
     * under showInterstitialAd's own rules.
     */
    public static void showRewardedAd(Activity activity) {
        if (!settings.isPremium()) {

            if (rewardedInterstitialAd != null && rewardedLoaded) {
                rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    }
                });
                rewardedLoaded = false;
                loadRewardedAd();
            } else {
                if (!rewardedLoading) {
                    loadRewardedAd();
                }
                showInterstitialAd(activity);
            }
        }
    }
    /**
     * MultiDex.install runs here so that secondary dex files are available before onCreate and any
     * other app code.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * NotificationChannel exists only from Android 8 (API 26), and onCreate calls this only there.
     * The vibration pattern alternates wait and vibrate times in milliseconds, starting with a 100
     * ms wait.
     */
    public final NotificationChannel createNotificationChannel(String id, String name, String description, int importance) {
        NotificationChannel nc = new NotificationChannel(id, name, importance);
        nc.setDescription(description);
        nc.enableLights(true);
        nc.setLightColor(Color.BLUE);
        nc.enableVibration(true);
        nc.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return nc;
    }

    /**
     * The service channel uses IMPORTANCE_NONE, and BroadCast opens its settings page by this same
     * id. The download-status channel uses IMPORTANCE_HIGH.
     */
    public final void createNotificationChannels() {
        ArrayList<NotificationChannel> notificationChannelList = new ArrayList<>();

        notificationChannelList.add(createNotificationChannel(
                //For service
                "OreoForegroundNotification",
                "Notification Service",
                "Show ongoing service notification",
                NotificationManager.IMPORTANCE_NONE));
        notificationChannelList.add(createNotificationChannel(
                "FacebookVideoDownload",
                "Funimate Downloader Notification",
                "Show Funimate videos download status",
                NotificationManager.IMPORTANCE_HIGH));
        VideoNotifier videoNotificationManager = new VideoNotifier(getApplicationContext());
        videoNotificationManager.getNotificationManager().createNotificationChannels(notificationChannelList);
    }


}
