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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import d.a.a.a.a;
import d.a.a.a.b_2;
import d.a.a.a.g_2;
import d.a.a.a.i_2;
import d.a.a.a.k;
import d.d.d.s.a$a;
import d.d.d.s.a$a$a;
import d.d.d.s.t;

import app.gallery.SubscriptionAdapter;
import app.listener.FragmentNavigator;
import app.extractor.MediaUtils;
import app.model.MediaMetadata;

import java.util.List;

public class PromoFragment extends Fragment {
    public final Handler handler = new Handler();
    public FirebaseAnalytics analytics;
    public RecyclerView productList;
    public LinearLayoutManager layoutManager;
    public SubscriptionAdapter productAdapter;
    public FirebaseAuth auth;
    public b_2 purchaseListener = new b_2() {
        @Override
        public void a(g_2 result) {
            if (result.a == 0) {
                Funimate.settings.setSubscribed(true);
                Toast.makeText(Funimate.appContext, getString(R.string.thank_subscribe), Toast.LENGTH_SHORT).show();

                if (getLifecycleActivity() != null) {
                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(PromoFragment.this,false);
                }
            }

        }
    };

    public void handlePurchase(final i_2 purchase) {

        if (purchase.a() == 1) {
            if (!purchase.c.optBoolean("acknowledged", true)) {
                String token = purchase.b();
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                } else {

                    final a params = new a();
                    params.a = token;

                    // Acknowledge once the token is known to be stored (or storing it was attempted)
                    d.d.d.s.h_2.a().b("Funimate/Tokens").a(new t() {
                        @Override
                        public void a(d.d.d.s.b_2 error) {

                        }

                        @Override
                        public void b(d.d.d.s.a snapshot) {
                            String v = purchase.b();
                            boolean has = false;
                            a$a children = (a$a) snapshot.a();
                            a$a$a ittr = new a$a$a(children);
                            while (ittr.hasNext()){
                                MediaMetadata mediaMetadata = d.d.d.s.x.z0.o.a.b(((d.d.d.s.a) ittr.next()).a_5.c.getValue(),MediaMetadata.class);
                                if (mediaMetadata !=null) {
                                    if (v.equalsIgnoreCase(mediaMetadata.title)) {
                                        has = true;
                                        break;
                                    }
                                }
                            }
                            if (has) {
                                try {
                                    billingClient.a(params, purchaseListener);
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }
                            } else {

                                d.d.d.s.e_2 ref = d.d.d.s.h_2.a().b("Funimate/Tokens").e();
                                ref.c(true);
                                ref.d();

                                MediaMetadata metadata = new MediaMetadata();
                                metadata.title = purchase.b();
                                ref.f(metadata).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        try {
                                            billingClient.a(params, purchaseListener);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        try {
                                            billingClient.a(params, purchaseListener);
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

                d.d.d.s.e_2 ref = d.d.d.s.h_2.a().b("Funimate/Tokens").e();
                ref.c(true);
                ref.d();

                d.d.d.s.h_2.a().b("Funimate/Tokens").a(new t() {
                    @Override
                    public void a(d.d.d.s.b_2 error) {

                    }

                    @Override
                    public void b(d.d.d.s.a snapshot) {
                        String v = purchase.b();
                        a$a children = (a$a) snapshot.a();
                        a$a$a ittr = new a$a$a(children);
                        while (ittr.hasNext()){
                            MediaMetadata mediaMetadata = d.d.d.s.x.z0.o.a.b(((d.d.d.s.a) ittr.next()).a_5.c.getValue(), MediaMetadata.class);
                            if (mediaMetadata !=null) {
                                if (v.equalsIgnoreCase(mediaMetadata.title)) {
                                    Funimate.settings.setSubscribed(true);
                                    try {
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
            int response = purchase.a();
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

    public d.a.a.a.c_2 billingClient;

    public void onPurchasesUpdated(g_2 billingResult, List purchases) {
        int responseCode = billingResult.a;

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
                    if (purchases != null) {
                        for (i_2 purchase : (List<i_2>) purchases) {
                            handlePurchase(purchase);
                        }
                    }

                } else if (responseCode == 8) {
                    Funimate.settings.setSubscribed(false);
                }

            } else {
                try {
                    Toast.makeText(Funimate.appContext, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Funimate.settings.setSubscribed(true);
            try {
                Toast.makeText(Funimate.appContext, getString(R.string.already_subscribed), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    public TextView restoreView;

    public TextView manageView;

    public void onSubscribeClick(View view) {
        if (productAdapter !=null){
            k firstItem = productAdapter.getFirstItem();
            if (firstItem !=null){
                d.a.a.a.f_2.a builder = d.a.a.a.f_2.a();

                builder.b(firstItem);
                d.a.a.a.f_2 params = builder.a();

                if (getLifecycleActivity() !=null){
                    billingClient.c(getLifecycleActivity(),params);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEMS,firstItem.c());
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY,firstItem.b());
                    bundle.putString(FirebaseAnalytics.Param.VALUE,firstItem.a());
                    analytics.a.zzg(FirebaseAnalytics.Event.BEGIN_CHECKOUT,bundle);
                }

            }else {
                try {
                    Snackbar.j(requireView(),getString(R.string.try_again),Snackbar.LENGTH_SHORT).n();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    public final void manageSubscriptions(){
        if (auth.f !=null) {
            i_2.a result = billingClient.d("subs");
            if (result.b .a== 0) {
                List<i_2> purchases = result.a;
                if (purchases !=null) {
                    for (i_2 purchase : purchases) {
                        if (purchase.a() == 1) {

                            openSubscriptionInStore(purchase.c.optString("productId"));
                        }
                    }
                    if (result.a.size() == 0) {
                        Funimate.settings.setSubscribed(false);
                        try {
                            Snackbar.j(requireView(), getString(R.string.no_sub), Snackbar.LENGTH_LONG).n();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }else{

            // Sign in first, then query the purchases
            auth.c().addOnCompleteListener(new OnCompleteListener<Object>() {
                @Override
                public void onComplete(Task<Object> task) {
                    if (task.isSuccessful()){
                        i_2.a result = billingClient.d("subs");
                        if (result.b .a== 0) {
                            List<i_2> purchases = result.a;
                            if (purchases !=null) {
                                for (i_2 purchase : purchases) {
                                    if (purchase.a() == 1) {

                                        openSubscriptionInStore(purchase.c.optString("productId"));
                                    }
                                }
                                if (result.a.size() == 0) {
                                    try {
                                        Snackbar.j(requireView(), getString(R.string.no_sub), Snackbar.LENGTH_LONG).n();
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    Funimate.settings.setSubscribed(false);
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

    public final void restorePurchases(){
        if (auth.f !=null) {
            i_2.a result = billingClient.d("subs");
            if (result.b .a== 0) {
                List<i_2> purchases = result.a;
                if (purchases !=null) {
                    for (i_2 purchase : purchases) {
                        if (purchase.a() == 1) {
                            handlePurchase(purchase);
                        }
                    }
                    if (result.a.size() == 0) {
                        Funimate.settings.setSubscribed(false);
                    }
                }

            }
        }else{

            // Sign in first, then query the purchases
            auth.c().addOnCompleteListener(new OnCompleteListener<Object>() {
                @Override
                public void onComplete(Task<Object> task) {
                    if (task.isSuccessful()){
                        i_2.a result = billingClient.d("subs");
                        if (result.b .a== 0) {
                            List<i_2> purchases = result.a;
                            if (purchases !=null) {
                                for (i_2 purchase : purchases) {
                                    if (purchase.a() == 1) {
                                        handlePurchase(purchase);
                                    }
                                }
                                if (result.a.size() == 0) {
                                    Funimate.settings.setSubscribed(false);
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

    public int retryCount = 0;

    public ProgressBar progressBar;

    // Retries the store connection up to five times, three seconds apart
    public final void retryBillingConnect(){
        if (retryCount < 5) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    billingClient.e(new BillingPurchaseListener(PromoFragment.this));
                    ++retryCount;
                }
            }, 3000);
        }else{
            try {
                progressBar.setVisibility(View.GONE);
                try {
                    Toast.makeText(Funimate.appContext, getString(R.string.failed_connect_to_store), Toast.LENGTH_SHORT).show();

                    if (Funimate.appContext !=null) {
                        ((FragmentNavigator) Funimate.appContext).replaceFragment(this,false);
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
            d.b.a.b_2.e(this).k(R.drawable.promo).t(promoImage);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        productAdapter = new SubscriptionAdapter(Funimate.appContext);
        layoutManager = new LinearLayoutManager(LinearLayoutManager.VERTICAL,false);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(productAdapter);

        try {
            Context ctx = Funimate.appContext;
            if (ctx == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            billingClient = new d.a.a.a.d_2(null,ctx,this::onPurchasesUpdated);
            billingClient.e(new BillingPurchaseListener(this));
        }catch (Exception ex){
            ex.printStackTrace();
            if (getLifecycleActivity()!=null) {
                ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this,false);
            }
        }

    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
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
            if (billingClient.b()) {
                try {
                    Snackbar.j(requireView(), getString(R.string.processing), Snackbar.LENGTH_LONG).n();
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
                Snackbar.j(requireView(), getString(R.string.processing), Snackbar.LENGTH_LONG).n();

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
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();

    }
}
