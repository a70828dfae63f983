/*
 * Checks the app's ad behaviour through the MobileAds and BillingClient classes on the test
 * classpath, which record each ad load and show by ad unit id and can be told to fail the next
 * loads of a unit. Each test builds MainActivity or MediaActivity, advances the main looper's
 * clock with idleSeconds so timed retries and delayed loads fire, then counts the recorded loads
 * per unit with count. The recorders and Funimate.interstitialRetryCount are static, so they are
 * reset before and after each test so that every count starts from zero. Setup puts eleven videos
 * in the download folder, enough for the lists to hold two ad rows.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.activities.MediaActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.main.AdFullScreenCallback;
import app.player.DownloadContainerFragment;
import app.player.PictureFragment;
import app.player.TikTokFragment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Ads through the ad stand-in: the interstitial on refresh, the native ad rows of the lists, the
 * app-open and music player ads, none for a premium user; failed loads retried five times, 3 s apart.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
    File folder;
    MainActivity activity;

    @Before
    public void elevenVideos() throws Exception {
        folder = TestSupport.downloadFolder();
        // Files are named 100.mp4 to 110.mp4; eleven of them is what makes the second ad row
        // appear at position 11.
        for (int i = 0; i < 11; i++) {
            TestSupport.copyMedia("clip1.mp4", folder, (100 + i) + ".mp4");
        }
        MobileAds.testReset();
        // The retry counter is static in Funimate; left over from an earlier test, it would let
        // fewer retries run here.
        Funimate.interstitialRetryCount = 0;
    }

    /** The stand-ins keep their state between tests: nothing is left for the next one. */
    @After
    public void forget() {
        BillingClient.clearTestPurchases();
        MobileAds.testReset();
    }

    static int count(String adUnit) {
        // The load log keeps one entry per request in order, so the frequency of an id is the
        // number of times that unit was asked for.
        return Collections.frequency(MobileAds.testLoads(), adUnit);
    }

    static void idleSeconds(int seconds) {
        // Moves the looper's clock forward and runs every task whose delay falls within it; this
        // is how 3 s retry delays and the 60 s app-open delay are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Robolectric does not run the manifest's ProcessLifecycleOwnerInitializer: the test moves the process. */
    static void toForeground(boolean fromBackground) {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_STOP first puts the process in the background, so the following ON_RESUME counts as a
        // return to the foreground, the case in which the app-open ad is shown.
        if (fromBackground) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Test
    public void adsForAUserWithoutPremium() {
        start();
        // At start each full-screen unit has been requested exactly once.
        assertEquals(1, count(activity.getString(R.string.interstitial)));
        assertEquals(1, count(activity.getString(R.string.reward_interstitial_ad_id)));

        // Eleven files: ad rows before the first and the eleventh, both filled.
        RecyclerView list = activity.findViewById(R.id.tiktok_recycler);
        // Eleven files plus two ad rows make 13 items: an ad at 0, files at 1 to 10, an ad at 11
        // and the last file at 12.
        assertEquals(13, list.getAdapter().getItemCount());
        for (int position : new int[]{0, 11}) {
            View row = list.getLayoutManager().findViewByPosition(position);
            TemplateView ad = row.findViewById(R.id.native_ad_container);
            // The "AD_LOADED" tag together with one child inside the TemplateView shows the row
            // was filled, not just laid out.
            assertEquals("AD_LOADED", row.getTag());
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertEquals(1, ad.getChildCount());
        }

        InterstitialAd shown = Funimate.getInterstitialAd();
        activity.refresh();
        // Checked before idling: refresh has already set the interstitial's full-screen callback
        // with this activity as its owner.
        assertSame(activity, ((AdFullScreenCallback) shown.getFullScreenContentCallback()).owner.activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(activity.getString(R.string.interstitial)), MobileAds.testShows());
        // Once shown, the interstitial held by Funimate is replaced by a newly loaded one.
        assertNotSame(shown, Funimate.getInterstitialAd());

        // 60 s after start the app-open ad loads; it shows when the app comes back to the foreground.
        toForeground(false);
        idleSeconds(60);
        String openAd = activity.getString(R.string.open_ad);
        assertTrue(count(openAd) > 0);
        // Back from the background after the 60 s load, the app-open ad is shown.
        toForeground(true);
        ShadowLooper.idleMainLooper();
        assertTrue(MobileAds.testShows().contains(openAd));
    }

    @Test
    public void noAdsForPremium() {
        BillingClient.recordTestPurchase(BillingClient.SkuType.SUBS, "premium_yearly");
        // Both the recorded subscription and the settings flag are set; the later isPremium check
        // shows the purchase check at start leaves the flag true.
        Funimate.settings.setPremium(true);
        start().refresh();
        toForeground(false);
        idleSeconds(61);
        toForeground(true);
        ShadowLooper.idleMainLooper();

        assertTrue(Funimate.settings.isPremium());
        // 11 items, just the files: no ad rows are inserted for a premium user.
        assertEquals(11, ((RecyclerView) activity.findViewById(R.id.tiktok_recycler)).getAdapter().getItemCount());
        assertTrue(MobileAds.testLoads().isEmpty());
        assertTrue(MobileAds.testShows().isEmpty());

        // A rewarded load asked for while premium leaves none pending once premium ends.
        Funimate.rewardedLoaded = false;
        Funimate.loadRewardedAd();
        Funimate.settings.setPremium(false);
        Funimate.showRewardedAd(activity);
        // One load only: the request made while premium queued nothing, so the show after premium
        // ends makes the single load.
        assertEquals(1, count(activity.getString(R.string.reward_interstitial_ad_id)));
    }

    @Test
    public void musicPlayerAdOnlyWithoutPremium() throws Exception {
        File song = TestSupport.copyMedia("song.mp3", folder, "song.mp3");
        Funimate.settings.setPremium(true);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, view).setup();
        ShadowLooper.idleMainLooper();
        // With premium on, opening an audio file in MediaActivity requests no ad.
        assertTrue(MobileAds.testLoads().isEmpty());

        Funimate.settings.setPremium(false);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // After premium ends, a pause and resume leads to exactly one native banner load, and its
        // container becomes visible.
        assertEquals(1, count(controller.get().getString(R.string.native_banner)));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.native_banner_ad_container).getVisibility());
    }

    @Test
    public void fullScreenLoadsRetried() {
        String interstitial = RuntimeEnvironment.getApplication().getString(R.string.interstitial);
        String rewarded = RuntimeEnvironment.getApplication().getString(R.string.reward_interstitial_ad_id);
        // Ten failures per unit are more than the first load plus five retries can use, so every
        // load in the next steps fails.
        MobileAds.testFailNextLoads(interstitial, 10);
        MobileAds.testFailNextLoads(rewarded, 10);
        start();
        assertEquals(Arrays.asList(1, 1), Arrays.asList(count(interstitial), count(rewarded)));
        idleSeconds(3);
        // Trace: one load at start, a retry 3 s later gives 2; after 30 s more the count stops at
        // 6, the first load plus five retries, although four failures remain queued.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(count(interstitial), count(rewarded)));
        idleSeconds(30);
        assertEquals(Arrays.asList(6, 6), Arrays.asList(count(interstitial), count(rewarded)));
        // Past the retries, a rewarded show asks for both ads again.
        Funimate.showRewardedAd(activity);
        // With the retries spent, a rewarded show requests both units again, one more load each.
        assertEquals(Arrays.asList(7, 7), Arrays.asList(count(interstitial), count(rewarded)));

        // An interstitial that fails to show is shown again.
        MobileAds.testReset();
        Funimate.loadInterstitialAd();
        ShadowLooper.idleMainLooper();
        // A new callback calls the failure path directly; the only show recorded is the
        // interstitial being shown again.
        new AdFullScreenCallback(new MainActivity.AdCallbackOwner(activity)).onAdFailedToShowFullScreenContent(new AdError(0, "", ""));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(interstitial), MobileAds.testShows());

        // After a shown ad, a reload failing again five times over is asked for on the next show.
        MobileAds.testReset();
        MobileAds.testFailNextLoads(interstitial, 6);
        Funimate.showInterstitialAd(activity);
        idleSeconds(15);
        Funimate.showInterstitialAd(activity);
        // Trace: the first show asks for a reload that fails, five retries at 3, 6, 9, 12 and 15 s
        // fail too (6 loads, all six failures used), and the second show asks once more, for 7.
        assertEquals(7, count(interstitial));
    }

    @Test
    public void nativeAdRetriesEndWithTheLists() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        DownloadContainerFragment container = (DownloadContainerFragment)
                controller.get().fragmentManager.findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT");
        String nativeAd = controller.get().getString(R.string.native_banner);
        MobileAds.testReset();
        // Twelve failures are enough for every load either list could make.
        MobileAds.testFailNextLoads(nativeAd, 12);
        ((TikTokFragment) container.adapter.getItem(0)).loadNativeAd();
        ((PictureFragment) container.adapter.getItem(1)).loadAd();
        // Each list has made one failed load by now, 2 in all, and each waits 3 s to retry.
        ShadowLooper.idleMainLooper();
        // Both failed and wait 3 s to retry; the lists go first, and their retries with them.
        controller.pause().stop().destroy();
        // 20 s would cover all five retries of both lists; the count staying at 2 shows destroying
        // the activity cancels the pending retries.
        idleSeconds(20);
        assertEquals(2, count(nativeAd));
    }

    @Test
    public void nativeAdRowsGoAfterFiveFailedRetries() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Eleven pictures give the picture grid the same two ad rows as the videos list.
            TestSupport.copyMedia("picture.jpg", folder, (100 + i) + ".jpg");
        }
        DownloadContainerFragment container = (DownloadContainerFragment)
                start().fragmentManager.findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT");
        TikTokFragment videos = (TikTokFragment) container.adapter.getItem(0);
        PictureFragment pictures = (PictureFragment) container.adapter.getItem(1);
        assertEquals(13, videos.recyclerView.getAdapter().getItemCount());
        assertEquals(13, pictures.recyclerView.getAdapter().getItemCount());

        // Six failures in a row: five retries 3 s apart, then the ad rows go.
        String nativeAd = activity.getString(R.string.native_banner);
        MobileAds.testReset();
        // Twelve failures are six per list: the first load and its five retries all fail.
        MobileAds.testFailNextLoads(nativeAd, 12);
        videos.loadNativeAd();
        pictures.loadAd();
        // At 14 s the retries at 3, 6, 9 and 12 s have run and the fifth, due at 15 s, has not, so
        // the ad rows are still there.
        idleSeconds(14);
        assertEquals(13, videos.recyclerView.getAdapter().getItemCount());
        idleSeconds(1);
        assertEquals(12, count(nativeAd));
        // After the fifth failed retry both lists drop their two ad rows, 13 down to 11.
        assertEquals(11, videos.recyclerView.getAdapter().getItemCount());
        assertEquals(11, pictures.recyclerView.getAdapter().getItemCount());
    }
}
