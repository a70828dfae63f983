// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), which is not served here:
// takes the request configuration (nothing reads it back) and reports initialisation complete on the
// main looper. It also keeps the stand-in's test hooks (no app code calls them): the ad units loaded
// and shown, and loads made to fail.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileAds {
    private static final List<String> loads = new ArrayList<>();
    private static final List<String> shows = new ArrayList<>();
    private static final Map<String, Integer> failingLoads = new HashMap<>();

    private MobileAds() {
    }

    /** Test hook of the stand-in: the ad unit of every load asked for since testReset(), oldest first. */
    public static synchronized List<String> testLoads() {
        return new ArrayList<>(loads);
    }

    /** Test hook of the stand-in: the ad unit of every full-screen ad shown since testReset(), oldest first. */
    public static synchronized List<String> testShows() {
        return new ArrayList<>(shows);
    }

    /** Test hook of the stand-in: the next count loads of the ad unit fail with ERROR_CODE_NO_FILL. */
    public static synchronized void testFailNextLoads(String adUnitId, int count) {
        failingLoads.put(adUnitId, count);
    }

    /** Test hook of the stand-in: forgets the loads and shows, and no load fails. */
    public static synchronized void testReset() {
        loads.clear();
        shows.clear();
        failingLoads.clear();
    }

    /**
     * The stand-in's own load (not a real API): on the main looper the callback gets the ad, or
     * the failure a test asked for with testFailNextLoads.
     */
    public static <AdT> void load(String adUnitId, final AdT ad, final AdLoadCallback<AdT> callback) {
        final LoadAdError error = recordLoad(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /** The stand-in's own bookkeeping of a load (not a real API): the error it fails with, or null. */
    public static synchronized LoadAdError recordLoad(String adUnitId) {
        loads.add(adUnitId);
        Integer failing = failingLoads.get(adUnitId);
        if (failing != null && failing > 0) {
            failingLoads.put(adUnitId, failing - 1);
            return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
        }
        return null;
    }

    /**
     * The stand-in's own full-screen show (not a real API): on the main looper the callback hears
     * shown, whileShown runs, then the callback hears dismissed.
     */
    public static void show(String adUnitId, final FullScreenContentCallback callback, final Runnable whileShown) {
        synchronized (MobileAds.class) {
            shows.add(adUnitId);
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            whileShown.run();
        });
        main.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
