// Stand-in for the Play Billing client's implementation (not served here); see BillingClient.
// Results are reported on the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BillingClientImpl extends BillingClient {
    /** The stand-in's store: purchases per product type, filled only by recordTestPurchase. */
    private static final Map<String, List<Purchase>> PURCHASES = new HashMap<>();
    /** How many of the next connections fail, set only by testFailNextConnections. */
    private static int failingConnections;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    BillingClientImpl(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    static synchronized void store(String skuType, Purchase purchase) {
        List<Purchase> list = PURCHASES.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            PURCHASES.put(skuType, list);
        }
        list.add(purchase);
    }

    static synchronized void clearStore() {
        PURCHASES.clear();
    }

    static synchronized void failConnections(int count) {
        failingConnections = count;
    }

    /** True when this connection is one a test asked to fail. */
    private static synchronized boolean connectionFails() {
        if (failingConnections > 0) {
            failingConnections--;
            return true;
        }
        return false;
    }

    static synchronized List<Purchase> stored(String skuType) {
        List<Purchase> list = PURCHASES.get(skuType);
        return list == null ? new ArrayList<Purchase>() : new ArrayList<>(list);
    }

    static synchronized boolean owns(String sku) {
        for (List<Purchase> list : PURCHASES.values()) {
            for (Purchase purchase : list) {
                if (purchase.getSkus().contains(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Marks the stored purchase with this token acknowledged; false when no purchase has it. */
    static synchronized boolean acknowledge(String token) {
        for (List<Purchase> list : PURCHASES.values()) {
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                if (purchase.getPurchaseToken().equals(token)) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        // Acknowledging only swaps in a copy whose JSON says acknowledged; the
                        // real client asks the Play Store.
                        list.set(i, new Purchase(json.toString(), purchase.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // Nothing is bound here: the outcome depends only on the test's failure count, and
        // onBillingServiceDisconnected is never called, unlike the real client, which binds to the
        // Play Store service and reports when it drops.
        final boolean fails = connectionFails();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fails) {
                    ready = false;
                    listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE));
                    return;
                }
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final String sku = params.getSkuDetails().getSku();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real client, no purchase screen opens; ownership is checked over the
                // stored purchases of every product type.
                if (owns(sku)) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                } else {
                    // The stand-in's flow never takes a payment: the user backs out.
                    purchasesUpdatedListener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer;
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (acknowledge(params.getPurchaseToken())) {
            answer = result(BillingResponseCode.OK);
        } else {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                // Every requested product gets this same fixed price and currency, even one the
                // store would not know, whereas the real client returns only existing products
                // with their own prices.
                json.put("price", "$4.99");
                json.put("price_currency_code", "USD");
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(
                    result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), stored(skuType));
    }

    @Override
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final Purchase.PurchasesResult purchases = queryPurchases(skuType);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> list = purchases.getPurchasesList();
                listener.onQueryPurchasesResponse(purchases.getBillingResult(),
                        list == null ? new ArrayList<Purchase>() : list);
            }
        });
    }
}
