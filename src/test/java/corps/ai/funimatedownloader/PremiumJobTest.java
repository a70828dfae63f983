/*
 * Runs the whole premium flow once through PromoFragment and holds openPromo and text, which
 * PurchaseRulesTest reuses. Purchases are recorded through BillingClient's test methods, and
 * tokens go to the Firebase path Funimate/Tokens, which the test empties first. The After method
 * clears recorded purchases so none carry into another test. Premium is read from
 * Funimate.settings, and the closing ad check runs after MobileAds' recorded loads and shows are
 * reset.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.player.PromoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Premium from the options menu, through the billing stand-in: the product and its price, an unpaid
 * subscribe, restore and manage with nothing bought, then a restore after a paid purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    @After
    public void forgetPurchases() {
        // Runs even when an assertion fails, so a purchase recorded mid-test cannot start a later
        // test as premium.
        BillingClient.clearTestPurchases();
    }

    /** Starts the app and opens the premium screen from the options menu. */
    static PromoFragment openPromo(MainActivity activity) {
        // The first idle lets the activity's startup work finish before the menu click; the second
        // lets the fragment be added before the tag lookup.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_premium);
        ShadowLooper.idleMainLooper();
        return (PromoFragment) activity.fragmentManager.findFragmentByTag("PROMO_FRAGMENT");
    }

    static String text(View view, int id) {
        // Throws if the id is missing or does not name a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void premiumIsOnlyForAPaidSubscription() {
        TestSupport.downloadFolder();
        // Emptying the tokens before the activity starts means the later count of one is this
        // test's purchase alone.
        FirebaseDatabase.getInstance().getReference("Funimate/Tokens").removeValue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PromoFragment promo = openPromo(activity);
        View screen = promo.requireView();

        RecyclerView products = screen.findViewById(R.id.recycler);
        // One row: the only product offered is the yearly subscription at its price, and the
        // hidden progress bar shows loading has ended.
        assertEquals(1, products.getChildCount());
        assertEquals("Yearly", text(products, R.id.title));
        assertEquals("$4.99 / year", text(products, R.id.price));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

        screen.findViewById(R.id.subscribe).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.restore).performClick();
        ShadowLooper.idleMainLooper();
        // Subscribe and restore with nothing recorded leave premium off.
        assertFalse(Funimate.settings.isPremium());
        screen.findViewById(R.id.manage).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_sub),
                text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        assertFalse(Funimate.settings.isPremium());

        // The recorded SUBS purchase uses the app's subscription id, and its token is kept to
        // match against the stored one.
        Purchase paid = BillingClient.recordTestPurchase(BillingClient.SkuType.SUBS, activity.getString(R.string.subscription_id));
        screen.findViewById(R.id.restore).performClick();
        ShadowLooper.idleMainLooper();
        // A restore that finds the paid purchase turns premium on, thanks the user, closes the
        // promo screen, acknowledges the purchase and stores its token as the title child of one
        // new entry.
        assertTrue(Funimate.settings.isPremium());
        assertEquals(activity.getString(R.string.thank_subscribe), ShadowToast.getTextOfLatestToast());
        assertNull(activity.fragmentManager.findFragmentByTag("PROMO_FRAGMENT"));
        assertTrue(promo.billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged());
        DataSnapshot tokens = FirebaseDatabase.getInstance().getReference("Funimate/Tokens").get().getResult();
        assertEquals(1, tokens.getChildrenCount());
        assertEquals(paid.getPurchaseToken(), tokens.getChildren().iterator().next().child("title").getValue());

        // No ad loads for a premium user any more.
        MobileAds.testReset();
        activity.refresh();
        ShadowLooper.idleMainLooper();
        assertTrue(MobileAds.testLoads().isEmpty());
        assertTrue(MobileAds.testShows().isEmpty());
    }
}
