/*
 * Opens the login screen from the options menu, takes the fragment's WebView and its client, and
 * calls the client's callbacks directly in place of a real page load. It checks that JavaScript
 * and DOM storage are on and that a link to the login host is not intercepted. It then finishes
 * the same page twice, first without the session cookie and then with it, and checks the stored
 * login state, the saved cookie and whether the fragment stays.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.player.WebLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

/** The login from the options menu: a finished page's session cookie decides LOGIN_STATE. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginJobTest {

    @Test
    public void sessionCookieLogsIn() {
        TestSupport.downloadFolder();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        ShadowLooper.idleMainLooper();
        WebLoginFragment login = (WebLoginFragment) activity.fragmentManager.findFragmentByTag("LOGIN_FRAGMENT");
        WebView web = login.webView;
        // The URL the fragment loaded serves both as the finished page and as the URL the cookie
        // is set for.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link is judged by where it leads: one to the allowed host opens.
        assertFalse(client.shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://m.facebook.com/login"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));

        // A page without the session cookie: logged out, the screen stays.
        CookieManager.getInstance().removeAllCookies(null);
        // Presetting true shows that onPageFinished actively clears the flag rather than leaving
        // it untouched.
        Funimate.settings.getEditor().putBoolean("LOGIN_STATE", true).apply();
        client.onPageFinished(web, page);
        ShadowLooper.idleMainLooper();
        // The default of true means false can only come from a value written by the client.
        assertFalse(Funimate.settings.getBoolean("LOGIN_STATE", true));
        assertSame(login, activity.fragmentManager.findFragmentByTag("LOGIN_FRAGMENT"));

        // The cookie is set for the loaded page's URL so CookieManager returns it when that page
        // finishes.
        CookieManager.getInstance().setCookie(page, "sessionid=abc123");
        client.onPageFinished(web, page);
        ShadowLooper.idleMainLooper();
        // The default of false means true must have been written on this finish.
        assertTrue(Funimate.settings.getBoolean("LOGIN_STATE", false));
        // The whole cookie string is saved under COOKIE in the raw preferences.
        assertEquals("sessionid=abc123", Funimate.settings.prefs.getString("COOKIE", null));
        // After a logged-in finish the login fragment is removed.
        assertNull(activity.fragmentManager.findFragmentByTag("LOGIN_FRAGMENT"));
    }
}
