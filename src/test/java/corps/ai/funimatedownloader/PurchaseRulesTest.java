/*
 * Calls PromoFragment's onPurchasesUpdated and handlePurchase directly with built BillingResult
 * and Purchase values, then checks the toast and the premium flag each answer leaves. Before each
 * test the download folder is prepared, recorded purchases are cleared and Funimate/Tokens is
 * emptied. assertToast idles, checks the latest toast and resets the toast record, so each check
 * sees only new toasts. The retry test steps the main looper's clock to see when the store is
 * reached.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.FirebaseDatabase;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.model.MediaMetadata;
import app.player.PromoFragment;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** PromoFragment's answers to the store's response codes and purchases; the store connection retries. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    /**
     * Set by promo() or by the retry test; assertToast reads strings through it, so it must be set
     * first.
     */
    MainActivity activity;

    @Before
    public void start() {
        TestSupport.downloadFolder();
        BillingClient.clearTestPurchases();
        FirebaseDatabase.getInstance().getReference("Funimate/Tokens").removeValue();
    }

    @After
    public void forgetPurchases() {
        BillingClient.clearTestPurchases();
    }

    static BillingResult result(int code) {
        // Only the response code is set; the debug message stays at the builder's default.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** JSON purchaseState 0 is purchased, 4 pending, 2 unspecified. */
    static Purchase purchase(int jsonState, boolean acknowledged, String token) throws Exception {
        // For example purchase(4, false, "p") gives productId premium_yearly, purchaseState 4,
        // token p and acknowledged false; the second argument is the signature.
        return new Purchase("{\"productId\":\"premium_yearly\",\"purchaseState\":" + jsonState
                + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "");
    }

    PromoFragment promo() {
        // Each call builds a new MainActivity and keeps it in activity before opening the premium
        // screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return PremiumJobTest.openPromo(activity);
    }

    void assertToast(int text) {
        // Idles first so a toast posted to the main looper has shown; the reset keeps an old toast
        // from passing the next check.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void purchaseUpdatesByResponseCode() throws Exception {
        PromoFragment promo = promo();
        // Each of the three connection-type codes gets the service_error toast and leaves premium
        // off.
        for (int code : new int[]{BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_TIMEOUT,
                BillingResponseCode.SERVICE_UNAVAILABLE}) {
            promo.onPurchasesUpdated(result(code), null);
            assertToast(R.string.service_error);
        }
        assertFalse(Funimate.settings.isPremium());
        // ITEM_ALREADY_OWNED turns premium on and ITEM_NOT_OWNED turns it back off, both with a
        // null purchase list.
        promo.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertToast(R.string.already_subscribed);
        assertTrue(Funimate.settings.isPremium());
        promo.onPurchasesUpdated(result(BillingResponseCode.ITEM_NOT_OWNED), null);
        assertFalse(Funimate.settings.isPremium());
        promo.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        ShadowLooper.idleMainLooper();
        // The count is zero because assertToast reset the record after the last check, so a cancel
        // shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        // An OK result whose purchase is pending, state 4, shows pending_payment and grants
        // nothing.
        promo.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(4, false, "p")));
        assertToast(R.string.pending_payment);
        assertFalse(Funimate.settings.isPremium());
    }

    @Test
    public void purchasesByStateAndStoredToken() throws Exception {
        PromoFragment promo = promo();
        // State 2, unspecified, counts as a failed purchase.
        promo.handlePurchase(purchase(2, false, "u"));
        assertToast(R.string.failed_purchase);

        // A stored token is the title of a MediaMetadata under a new push key; a purchased,
        // acknowledged purchase with another token gives no toast and no premium, while one with
        // the stored token gives already_subscribed and premium.
        MediaMetadata stored = new MediaMetadata();
        stored.title = "known";
        FirebaseDatabase.getInstance().getReference("Funimate/Tokens").push().setValue(stored);
        promo.handlePurchase(purchase(0, true, "other"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(Funimate.settings.isPremium());
        promo.handlePurchase(purchase(0, true, "known"));
        assertToast(R.string.already_subscribed);
        assertTrue(Funimate.settings.isPremium());

        // A paid purchase whose token is already stored is acknowledged without storing it again.
        Funimate.settings.setPremium(false);
        // Premium was switched off first, so the true below comes from this handling; the entries
        // are known plus this token, and the count staying at two shows the token was not pushed
        // again.
        Purchase paid = BillingClient.recordTestPurchase(BillingClient.SkuType.SUBS, "premium_yearly");
        stored.title = paid.getPurchaseToken();
        FirebaseDatabase.getInstance().getReference("Funimate/Tokens").push().setValue(stored);
        promo.handlePurchase(paid);
        assertToast(R.string.thank_subscribe);
        assertTrue(Funimate.settings.isPremium());
        assertEquals(2, FirebaseDatabase.getInstance().getReference("Funimate/Tokens").get().getResult().getChildrenCount());
    }

    @Test
    public void storeConnectionIsRetriedFiveTimes() {
        // MainActivity's check: the fifth retry, 15 s after start, reaches the store.
        BillingClient.recordTestPurchase(BillingClient.SkuType.SUBS, "premium_yearly");
        // Five failures use up the first attempt and four retries, so the fifth retry connects:
        // not by 14 s, but by 15 s.
        BillingClient.testFailNextConnections(5);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(Funimate.settings.isPremium());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Funimate.settings.isPremium());

        // The premium screen gives up after five retries and closes.
        BillingClient.testFailNextConnections(6);
        PremiumJobTest.openPromo(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertToast(R.string.failed_connect_to_store);
        assertNull(activity.fragmentManager.findFragmentByTag("PROMO_FRAGMENT"));
    }
}
