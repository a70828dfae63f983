/*
 * Shows a login page in a WebView with JavaScript and DOM storage on, and after every finished
 * page reads that page's cookies from CookieManager. A cookie string containing "sessionid" counts
 * as logged in: the login flag and the whole cookie string go into Funimate.settings, and the host
 * is asked to refresh and replace this fragment. Both shouldOverrideUrlLoading overloads let only
 * URLs containing one fixed host string load inside the view.
 */
package app.player;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.listener.FragmentNavigator;
import app.listener.RefreshListener;

public class WebLoginFragment extends Fragment {
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public WebView webView;

    /**
     * Static form of a DialogInterface.OnClickListener that just closes the dialog.
     */
    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Dialog handler that asks the host FragmentNavigator to replace this fragment; nothing
     * happens while detached.
     */
    public void onLoginPromptClicked(DialogInterface dialogInterface, int i) {


        if (getLifecycleActivity() != null) {
            ((FragmentNavigator) getLifecycleActivity()).replaceFragment(WebLoginFragment.this, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View viewFragment = inflater.inflate(R.layout.webview, container, false);

        webView = viewFragment.findViewById(R.id.webview);


        return viewFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The WebViewClient is set after this call, and it handles this page's finish and every
        // later navigation.
        webView.loadUrl("https://www.instagram.com");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Funimate.settings.getBoolean("LOGIN_STATE", false);


                // createInstance must run before CookieSyncManager.getInstance() below, which
                // throws IllegalStateException when no instance exists.
                CookieSyncManager.createInstance(Funimate.appContext);
                CookieManager cookieManager = CookieManager.getInstance();
                String cook = cookieManager.getCookie(url);


                boolean sessionID;
                // False when the page set no cookies (getCookie returns null) or none is named
                // with "sessionid".
                sessionID = cook != null && cook.contains("sessionid");


                // Written on every finished page, so a page without the session cookie sets the
                // flag back to false.
                Funimate.settings.getEditor().putBoolean("LOGIN_STATE", sessionID).apply();
                CookieSyncManager.getInstance().sync();

                if (sessionID) {

                    Funimate.settings.putCookieKey(cook);
                    if (getLifecycleActivity() != null) {
                        // The catch covers a host that does not implement RefreshListener or
                        // FragmentNavigator.
                        try {
                            ((RefreshListener) getLifecycleActivity()).onRefresh();
                            ((FragmentNavigator) getLifecycleActivity()).replaceFragment(WebLoginFragment.this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Returning true cancels the navigation. This overload tests the target URL,
                // request.getUrl().
                String url = request.getUrl().toString();

                // Only URLs containing this host string load in the view; any other, even another
                // page of the start site, is blocked.
                if (url.contains("https://m.facebook.com"))
                    return false;
                else
                    return true;
            }

            // Older overload with the same rule, used on platform versions below API 24 where the
            // WebResourceRequest form is not called.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("https://m.facebook.com"))
                    return false;
                else
                    return true;
            }
        });
    }
}
