/*
 * Connects PromoFragment to the billing service. When setup succeeds, it asks for the details of
 * the one subscription id from the resources, puts the answer into the fragment's product adapter
 * and hides the progress bar. When setup fails or the service disconnects, it hands over to the
 * fragment's retryBillingConnect. Both callbacks read the fragment's billingClient and
 * productAdapter without null checks, so the fragment must set them before it starts the
 * connection.
 */
package app.player;

import android.view.View;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import java.util.ArrayList;
import java.util.List;

/**
 * PromoFragment's store connection: once connected it queries the subscription's details into the
 * fragment's SubscriptionAdapter and hides the progress; a failed or lost connection goes to the
 * fragment's retryBillingConnect.
 */
public class BillingPurchaseListener implements BillingClientStateListener {
    public final PromoFragment fragment;

    public BillingPurchaseListener(PromoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // 0 is BillingResponseCode.OK.
        if (billingResult.getResponseCode() == 0) {
            List<String> skuList = new ArrayList<>();
            skuList.add(Funimate.appContext.getString(R.string.subscription_id));
            // Type "subs" restricts the query to subscription products, and the list holds only
            // the single subscription_id string.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("subs").build();
            fragment.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                    // The adapter's items are replaced only when the answer is OK and a list came
                    // back; otherwise the old items stay. The spinner stops whatever the answer
                    // was.
                    if (result.getResponseCode() == 0 && skuDetailsList != null) {
                        fragment.productAdapter.items.clear();
                        fragment.productAdapter.items.addAll(skuDetailsList);
                        fragment.productAdapter.notifyDataSetChanged();
                    }
                    if (fragment.progressBar != null) {
                        fragment.progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Any setup code other than 0 skips the query and leaves retrying to the fragment.
            fragment.retryBillingConnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        fragment.retryBillingConnect();
    }
}
