/*
 * Runs the subscription offer screen on Google Play Billing and Firebase. onCreate and onAttach
 * obtain the FirebaseAuth and FirebaseAnalytics instances, onCreateView wires the buttons, and
 * onViewCreated creates the BillingClient that every purchase path shares. A subscribe click
 * launches the billing flow, and its results come back through onPurchasesUpdated, which sends
 * each purchase to handlePurchase. There the token is looked up in, or added to, the database
 * token list before the purchase is acknowledged and purchaseListener turns the premium flag on.
 * Restore and manage clicks query existing subscriptions, signing in anonymously first when no
 * user is signed in, and a failed store connection can be retried through retryBillingConnect.
 */
package app.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.bumptech.glide.Glide;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.gallery.SubscriptionAdapter;
import app.listener.FragmentNavigator;
import app.extractor.MediaUtils;
import app.model.MediaMetadata;

import java.util.Iterator;
import java.util.List;

public class PromoFragment extends Fragment {
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment; retryBillingConnect schedules its delayed reconnects here.
     */
    public final Handler handler = new Handler();
    public FirebaseAnalytics analytics;
    public RecyclerView productList;
    public LinearLayoutManager layoutManager;
    public SubscriptionAdapter productAdapter;
    public FirebaseAuth auth;
    /**
     * Runs when an acknowledgement finishes. Response code 0 turns premium on, shows the thank-you
     * toast and calls the host's FragmentNavigator.replaceFragment(this, false), while any other
     * code does nothing.
     */
    public AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            if (result.getResponseCode() == 0) {
                Funimate.settings.setPremium(true);
                Toast.makeText(Funimate.appContext, getString(R.string.thank_subscribe), Toast.LENGTH_SHORT).show();

                if (getLifecycleActivity() != null) {
                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(PromoFragment.this,false);
                }
            }

        }
    };

    /**
     * Decides by purchase state. State 1 purchases are acknowledged if they are not yet, or
     * checked against the stored tokens if they already are. State 2 shows the pending_payment
     * message, and any other state shows failed_purchase.
     */
    public void handlePurchase(final Purchase purchase) {

        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                String token = purchase.getPurchaseToken();
                // A purchase without a token cannot be acknowledged, so this throws, and the
                // exception propagates to whoever called handlePurchase.
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                } else {

                    // Built before the database read, so the direct path and both write callbacks
                    // below acknowledge with the same params.
                    final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();

                    // Acknowledge once the token is known to be stored (or storing it was attempted)
                    FirebaseDatabase.getInstance().getReference("Funimate/Tokens").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {

                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Reads the whole token list once and scans it in order, comparing
                            // this token to each child's title while ignoring case. Children that
                            // don't map to MediaMetadata are skipped, and the first match ends the
                            // scan.
                            String v = purchase.getPurchaseToken();
                            boolean has = false;
                            Iterable<DataSnapshot> children = snapshot.getChildren();
                            Iterator<DataSnapshot> ittr = children.iterator();
                            while (ittr.hasNext()){
                                MediaMetadata mediaMetadata = ittr.next().getValue(MediaMetadata.class);
                                if (mediaMetadata !=null) {
                                    if (v.equalsIgnoreCase(mediaMetadata.title)) {
                                        has = true;
                                        break;
                                    }
                                }
                            }
                            // A token already on the list is acknowledged straight away; otherwise
                            // it is added to the list first.
                            if (has) {
                                try {
                                    billingClient.acknowledgePurchase(params, purchaseListener);
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }
                            } else {

                                // push() creates a new child under the token list with a generated
                                // unique key, and the token is stored in that child's title field.
                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Funimate/Tokens").push();
                                ref.keepSynced(true);
                                ref.getKey();

                                MediaMetadata metadata = new MediaMetadata();
                                metadata.title = purchase.getPurchaseToken();
                                // Acknowledges once the write finishes, on success and on failure
                                // alike, so a failed write does not hold back acknowledgement.
                                // Exceptions from acknowledgePurchase are printed and ignored.
                                ref.setValue(metadata).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        try {
                                            billingClient.acknowledgePurchase(params, purchaseListener);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        try {
                                            billingClient.acknowledgePurchase(params, purchaseListener);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            } else {

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Funimate/Tokens").push();
                ref.keepSynced(true);
                ref.getKey();

                // For an already acknowledged purchase, this only turns premium on and shows
                // already_subscribed when the token is on the list. Each matching child repeats
                // that, and no match changes nothing.
                FirebaseDatabase.getInstance().getReference("Funimate/Tokens").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String v = purchase.getPurchaseToken();
                        Iterable<DataSnapshot> children = snapshot.getChildren();
                        Iterator<DataSnapshot> ittr = children.iterator();
                        while (ittr.hasNext()){
                            MediaMetadata mediaMetadata = ittr.next().getValue(MediaMetadata.class);
                            if (mediaMetadata !=null) {
                                if (v.equalsIgnoreCase(mediaMetadata.title)) {
                                    Funimate.settings.setPremium(true);
                                    try {
                                        // getString throws IllegalStateException once the fragment
                                        // is detached, which can happen before this callback
                                        // arrives; the catch keeps that from crashing.
                                        Toast.makeText(Funimate.appContext, getString(R.string.already_subscribed), Toast.LENGTH_SHORT).show();

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }

                    }
                });

            }
        } else {
            // Any state other than 1 lands here, e.g. 2 shows pending_payment and 0 shows
            // failed_purchase.
            int response = purchase.getPurchaseState();
            try {
                if (response == 2) {
                    Toast.makeText(Funimate.appContext, getString(R.string.pending_payment), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Funimate.appContext, getString(R.string.failed_purchase), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public BillingClient billingClient;

    /**
     * Receives purchase updates from the BillingClient built in onViewCreated. Code 7 turns
     * premium on with already_subscribed, and -1, -3 and 2 show service_error. Code 0 passes each
     * purchase to handlePurchase, 8 turns premium off, and any other code is ignored.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode != 7) {
            if (responseCode != -1) {

                if (responseCode == -3
                ||  responseCode == 2) {
                    try {
                        Toast.makeText(Funimate.appContext, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (responseCode == 0) {
                    // Code 0 with a null list does nothing; the raw List is cast to Purchase
                    // element by element as it is iterated.
                    if (purchases != null) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            handlePurchase(purchase);
                        }
                    }

                } else if (responseCode == 8) {
                    Funimate.settings.setPremium(false);
                }

            } else {
                try {
                    Toast.makeText(Funimate.appContext, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Funimate.settings.setPremium(true);
            try {
                Toast.makeText(Funimate.appContext, getString(R.string.already_subscribed), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    public TextView restoreView;

    public TextView manageView;

    /**
     * Buys only the adapter's first item. A null adapter does nothing, a null first item asks the
     * user to try again, and without an attached activity no flow is launched and nothing is
     * logged.
     */
    public void onSubscribeClick(View view) {
        if (productAdapter !=null){
            SkuDetails firstItem = productAdapter.getFirstItem();
            if (firstItem !=null){
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

                builder.setSkuDetails(firstItem);
                BillingFlowParams params = builder.build();

                if (getLifecycleActivity() !=null){
                    billingClient.launchBillingFlow(getLifecycleActivity(),params);

                    // After the flow is launched, a begin_checkout analytics event records the
                    // SKU, the currency code and the formatted price string, whether or not the
                    // purchase later completes.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEMS,firstItem.getSku());
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY,firstItem.getPriceCurrencyCode());
                    bundle.putString(FirebaseAnalytics.Param.VALUE,firstItem.getPrice());
                    analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT,bundle);
                }

            }else {
                try {
                    Snackbar.make(requireView(),getString(R.string.try_again),Snackbar.LENGTH_SHORT).show();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Queries subscriptions synchronously and opens the store's subscription page for the first
     * SKU of each state-1 purchase, one page per such purchase. An empty list turns premium off
     * and shows no_sub, while a non-empty list with no state-1 purchase changes nothing. Without a
     * signed-in user it signs in anonymously and runs the same query in the completion callback,
     * showing failed_to_process if sign-in fails.
     */
    public final void manageSubscriptions(){
        if (auth.getCurrentUser() !=null) {
            Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
            if (result.getResponseCode()== 0) {
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases !=null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == 1) {

                            openSubscriptionInStore(purchase.getSkus().get(0));
                        }
                    }
                    if (result.getPurchasesList().size() == 0) {
                        Funimate.settings.setPremium(false);
                        try {
                            Snackbar.make(requireView(), getString(R.string.no_sub), Snackbar.LENGTH_LONG).show();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }else{

            // Sign in first, then query the purchases
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()){
                        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
                        if (result.getResponseCode()== 0) {
                            List<Purchase> purchases = result.getPurchasesList();
                            if (purchases !=null) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() == 1) {

                                        openSubscriptionInStore(purchase.getSkus().get(0));
                                    }
                                }
                                if (result.getPurchasesList().size() == 0) {
                                    try {
                                        Snackbar.make(requireView(), getString(R.string.no_sub), Snackbar.LENGTH_LONG).show();
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    Funimate.settings.setPremium(false);
                                }
                            }

                        }
                    }else{
                        try {
                            Toast.makeText(Funimate.appContext, getString(R.string.failed_to_process), Toast.LENGTH_SHORT).show();

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds the store's subscription-management web address with the SKU and this app's package
     * name as query parameters. A null activity or a missing viewer throws inside the try, and the
     * user gets the failed_to_open message instead.
     */
    public void openSubscriptionInStore(String subscriptionId) {
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=" + Funimate.appContext.getPackageName()));
        try {
            getLifecycleActivity().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                Toast.makeText(Funimate.appContext, getString(R.string.failed_to_open), Toast.LENGTH_SHORT).show();

            }catch (Exception ex2){
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Uses the same query and sign-in handling as manageSubscriptions, but each state-1 purchase
     * goes through handlePurchase. Already acknowledged purchases are checked against the stored
     * tokens, and new ones are acknowledged. An empty list turns premium off without a message.
     */
    public final void restorePurchases(){
        if (auth.getCurrentUser() !=null) {
            Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
            if (result.getResponseCode()== 0) {
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases !=null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == 1) {
                            handlePurchase(purchase);
                        }
                    }
                    if (result.getPurchasesList().size() == 0) {
                        Funimate.settings.setPremium(false);
                    }
                }

            }
        }else{

            // Sign in first, then query the purchases
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()){
                        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
                        if (result.getResponseCode()== 0) {
                            List<Purchase> purchases = result.getPurchasesList();
                            if (purchases !=null) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() == 1) {
                                        handlePurchase(purchase);
                                    }
                                }
                                if (result.getPurchasesList().size() == 0) {
                                    Funimate.settings.setPremium(false);
                                }
                            }

                        }
                    }else{
                        try {
                            Toast.makeText(Funimate.appContext, getString(R.string.failed_to_process), Toast.LENGTH_SHORT).show();

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });

        }

    }

    /**
     * Counts the reconnect attempts made by retryBillingConnect. This class only ever increases
     * it, so the five-attempt limit covers the whole life of this fragment instance.
     */
    public int retryCount = 0;

    public ProgressBar progressBar;

    // Retries the store connection up to five times, three seconds apart
    public final void retryBillingConnect(){
        // The count rises when each delayed attempt runs, not when it is scheduled. Example: with
        // retryCount at 4, a call schedules the fifth attempt, which raises it to 5. The next call
        // then hides the progress bar, shows failed_connect_to_store and calls
        // replaceFragment(this, false).
        if (retryCount < 5) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(new BillingPurchaseListener(PromoFragment.this));
                    ++retryCount;
                }
            }, 3000);
        }else{
            try {
                progressBar.setVisibility(View.GONE);
                try {
                    Toast.makeText(Funimate.appContext, getString(R.string.failed_connect_to_store), Toast.LENGTH_SHORT).show();

                    if (getLifecycleActivity() !=null) {
                        ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this,false);
                    }

                }catch (Exception ex2){
                    ex2.printStackTrace();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    public ImageView promoImage;

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // promoImage was assigned in onCreateView, which runs before onViewCreated; any
            // exception while starting the load is printed rather than thrown.
            Glide.with(this).load(R.drawable.promo).into(promoImage);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The adapter uses the application context, and onSubscribeClick later reads its first
        // item.
        productAdapter = new SubscriptionAdapter(Funimate.appContext);
        layoutManager = new LinearLayoutManager(Funimate.appContext, LinearLayoutManager.VERTICAL,false);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(productAdapter);

        try {
            Context ctx = Funimate.appContext;
            if (ctx == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // The method reference routes every purchase update to onPurchasesUpdated, and
            // enablePendingPurchases lets the library report purchases that handlePurchase answers
            // with pending_payment. Any exception here, including the null-context check above, is
            // printed, and the host's replaceFragment(this, false) is called.
            billingClient = BillingClient.newBuilder(ctx).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
            billingClient.startConnection(new BillingPurchaseListener(this));
        }catch (Exception ex){
            ex.printStackTrace();
            if (getLifecycleActivity()!=null) {
                ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this,false);
            }
        }

    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Only looks up views and wires them. The BillingClient these click handlers use is
        // created later, in onViewCreated, so the handlers depend on that having run.
        View view = inflater.inflate(R.layout.promo,container,false);
        productList = view.findViewById(R.id.recycler);
        progressBar = view.findViewById(R.id.progress);

        view.findViewById(R.id.close).setOnClickListener((v)->{
           if (getLifecycleActivity() !=null) {
               ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this,false);
           }

        });

        restoreView = view.findViewById(R.id.restore);
        promoImage = view.findViewById(R.id.image);
        restoreView.setText(MediaUtils.underlineText(getString(R.string.restore_subscription)));
        manageView = view.findViewById(R.id.manage);
        manageView.setText(MediaUtils.underlineText(getString(R.string.manage_subscription)));
        manageView.setOnClickListener((v)->{
            // When the client is not connected, the manage click schedules a reconnect attempt
            // instead of querying subscriptions.
            if (billingClient.isReady()) {
                try {
                    Snackbar.make(requireView(), getString(R.string.processing), Snackbar.LENGTH_LONG).show();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                manageSubscriptions();
            }else{
                retryBillingConnect();
            }
        });
        restoreView.setOnClickListener((v)->{

            try {
                // The processing message appears before restorePurchases runs, which may finish
                // later, after an anonymous sign-in.
                Snackbar.make(requireView(), getString(R.string.processing), Snackbar.LENGTH_LONG).show();

            }catch (Exception ex){
                ex.printStackTrace();
            }
            restorePurchases();
        });


        view.findViewById(R.id.subscribe).setOnClickListener(this::onSubscribeClick);
        return view;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // Analytics is set on attach, before any view exists, so onSubscribeClick can log events.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // auth has to be set before the restore and manage buttons are clicked, since both read
        // the current user from it.
        auth = FirebaseAuth.getInstance();

    }
}
