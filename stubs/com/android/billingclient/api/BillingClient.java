// Stand-in for the Play Billing client (com.android.billingclient.api.BillingClient, 4.x API), which
// is not served here. It connects, lists the products asked for (with a price), finds no purchase,
// and every purchase flow ends unpaid (USER_CANCELED). Only a test's own call to
// recordTestPurchase(..) puts a paid purchase in the stand-in's store, and only its call to
// testFailNextConnections(..) makes connections fail; no app code calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    /**
     * Test hook of the stand-in (no app code calls it): records a paid, not yet acknowledged
     * purchase of the product in the stand-in's store, as if the user had paid for it.
     */
    public static Purchase recordTestPurchase(String skuType, String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            BillingClientImpl.store(skuType, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook of the stand-in (no app code calls it): forgets every recorded purchase. */
    public static void clearTestPurchases() {
        BillingClientImpl.clearStore();
    }

    /**
     * Test hook of the stand-in (no app code calls it): the next count connections fail with
     * SERVICE_UNAVAILABLE, as when the store cannot be reached.
     */
    public static void testFailNextConnections(int count) {
        BillingClientImpl.failConnections(count);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClientImpl(listener);
        }
    }
}
