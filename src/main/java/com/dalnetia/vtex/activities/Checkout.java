/*
 * Hosts the store's checkout in a WebView and tells the calling screen what to show next. onCreate
 * calls setupWebView, which wires the chrome and page clients, a JavaScript bridge and the
 * settings, then calls loadCheckoutUrl. loadCheckoutUrl wipes cookies, optionally fetches a
 * session to seed new cookies, and loads the cart URL. Page callbacks look for an /orderPlaced
 * path on the checkout host and set the shared orderPlaced flag, which then changes how back
 * presses and link clicks end the activity. Every exit path here goes through finishWithResult,
 * which packs the target fragment and flags into the result Intent.
 */
package com.dalnetia.vtex.activities;

import app.api.AndroidSdk;
import app.api.AppPreferences;
import app.api.AppUtils;
import app.api.IntentUtils;
import app.api.Log;
import app.api.SslErrorController;
import app.contracts.ArgRunner;
import app.contracts.ResponseCallback;
import app.service.VtexSessionService;
import app.store.StoreConfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Session;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.VerticalSwipeRefreshLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mercaldas.android.vtex.R;

import java.net.MalformedURLException;
import java.net.URL;

public class Checkout extends AppCompatActivity {

    private WebView webView;
    /**
     * Set once a finished page on the checkout host has an /orderPlaced path. After that, back
     * presses and link clicks close the activity instead of navigating, and finishWithResult sets
     * it back to false.
     */
    private boolean orderPlaced = false;
    /**
     * Created in setupWebView, then released and set to null in onDestroy, so SSL errors that
     * arrive after that are ignored.
     */
    private SslErrorController sslHelper;
    private String userEmail;
    /**
     * Parsed in loadCheckoutUrl, and every page callback compares hosts against it.
     */
    private URL checkoutUrl;
    /**
     * Stays null unless the store config gives a non-blank fallback URL. A root-path link on this
     * host counts as the store home, just like one on the checkout host.
     */
    private URL fallbackUrl = null;

    /**
     * Held while the location permission is requested, so that onRequestPermissionsResult can
     * answer the WebView's geolocation prompt later.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    /**
     * Removes all cookies stored by the WebView.
     */
    private void clearCookies(Context ctx) {
        // On the newer API, removeAllCookies works asynchronously and flush persists the removal.
        // The older path wraps the legacy removal calls in a CookieSyncManager sync.
        if (AndroidSdk.isApi22OrLater()) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(ctx);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Handles the Back key only on key-down. It steps back through WebView history until an order
     * is placed. Returning false leaves the key unconsumed so the activity's own back handling
     * runs, and after an order that handling finishes to HOME.
     */
    private boolean onWebViewKey(View v, int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            WebView webView = (WebView) v;
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(webView.canGoBack() && !orderPlaced) {
                        webView.goBack();
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    private void reloadPage() {
        webView.reload();
    }

    /**
     * Builds the result Bundle. clear is forced true once an order is placed, and productLink is
     * added only for PRODUCT. Example: a click on the path /shoes/p leads to the call (PRODUCT,
     * /shoes/p, false), which gives clear=false, orderPlaced=false and productLink=/shoes/p.
     * fragment must not be null, because equals is called on it.
     */
    public void finishWithResult(String fragment, String url, boolean clear) {
        Bundle results = new Bundle();

        results.putBoolean("clear", orderPlaced || clear);
        results.putBoolean("orderPlaced", orderPlaced);
        results.putString("fragment", fragment);
        if (fragment.equals("PRODUCT"))
            results.putString("productLink", url);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(results);
        setResult(Activity.RESULT_OK, resultIntent);
        orderPlaced = false;
        finish();
    }

    /**
     * Appends the store's query parameters to the cart URL and parses both that URL and the
     * optional fallback. It then clears cookies and loads the page, either directly or after the
     * session call has set cookies. A parse failure is only logged, and loading goes on with the
     * unparsed string.
     */
    public void loadCheckoutUrl() {
        String url = StoreConfig.getComponent().appendQueryParams(
                Cart.getInstance().getUrl(this));

        try {
            checkoutUrl = new URL(url);

            if (!AppUtils.isBlank(StoreConfig.getComponent().getFallbackUrl()))
                fallbackUrl = new URL(StoreConfig.getComponent().getFallbackUrl());

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.logMain(e.getMessage());
        }

        Log.logMain("URL CHECKOUT: " + url);

        // Runs before the session callback sets new cookies, so cookies from an earlier visit are
        // removed first.
        clearCookies(this);

        // When session cookies are enabled, the page loads only from onResponse. If the session
        // call fails, the activity ends on SIGN_IN without loading.
        if (StoreConfig.getComponent().isSessionCookiesEnabled()) {
            VtexSessionService.getInstance(this).
                    getSession(new ResponseCallback<Session>() {
                        private void showToast(String message){
                            Toast.makeText(Checkout.this, message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(Session session) {
                            // Third-party cookies are allowed for this WebView before the session
                            // cookies are set and the page loads.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                            // Cookies are set against the scheme and host only, because path,
                            // query and fragment are stripped, so they apply to every path on that
                            // host.
                            String cookieUrl = Uri.parse(url).buildUpon()
                                    .path("").fragment("").clearQuery().build().toString();

                            for (String cookie : session.getValuesAsWebViewCookies()) {
                                CookieManager.getInstance().setCookie(cookieUrl, cookie);
                            }
                            webView.loadUrl(url);
                        }

                        @Override
                        public void onError(String message) {
                            // runOnUiThread lets the toast show whatever thread delivers the
                            // error. The activity then finishes to SIGN_IN with clear=true.
                            runOnUiThread(() -> showToast(message));
                            finishWithResult("SIGN_IN", null, true);
                        }

                        @Override
                        public void onUnauthorized() {
                            // An expired session is handled like any other error, with the
                            // session-expired message, so it also ends on SIGN_IN.
                            onError(getString(R.string.user_session_expired));
                        }
                    });
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Must run after setContentView because it looks up views by id. It calls loadCheckoutUrl
     * last, so the clients and the bridge are in place before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        sslHelper = new SslErrorController(this);
        webView = findViewById(R.id.webView);
        userEmail = User.getInstance(this).getEmail();


        // Removes the "; wv" token from the WebView's default user agent before any page loads.
        String modifyUserAgent = webView.getSettings().getUserAgentString().replace("; wv","");
        webView.getSettings().setUserAgentString(modifyUserAgent);

        final VerticalSwipeRefreshLayout swipeLayout = findViewById(R.id.webViewWrapper);

        final RelativeLayout loadingLayout = findViewById(R.id.loading);
        final ProgressBar progressBar = findViewById(R.id.progress);
        final TextView progressText = findViewById(R.id.progressText);

        // Pull-to-refresh is enabled only when the store's cache flag is on, and the refresh
        // listener reloads the current page.
        swipeLayout.setEnabled(StoreConfig.getComponent().isUseCacheFlag());
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");
        swipeLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorSecondary);

        // This enables hardware acceleration in the WebView
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // To debug webviews while being development, but not if not in debug mode
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message,
                                         int lineNumber, String sourceID) {
                Log.logTagged("CHECKOUT", message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // If fine location is not yet granted, the callback and origin are stored and the
                // permission is requested with code 1544. Otherwise the origin is allowed at once,
                // and the third argument asks the WebView to retain that answer.
                if ( ContextCompat.checkSelfPermission(Checkout.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                        geoCallback = callback;
                        geoOrigin = origin;

                    ActivityCompat.requestPermissions(Checkout.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1544);
                } else {
                    callback.invoke(origin, true, true);
                }
            }

            // Mirrors page progress from 0 to 100 into the bar and the label; for example, 42
            // shows "42%".
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage){
                Log.logTagged("CHECKOUT", consoleMessage.message() + " at " +
                        consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                try {
                    URL parsedUrl = new URL(url);
                    if (parsedUrl.getHost()
                            .equals(checkoutUrl.getHost()) && StoreConfig.getComponent().isPriceCached()) {

                        String js = AppUtils.readAssetText(
                                Checkout.this, "checkout.js");

                        if (js != null) {
                            String adaptedJs =
                                    js.replace("{{email}}",
                                            AppUtils.isBlank(userEmail) ? "" : userEmail);
                            view.loadUrl("javascript:" + adaptedJs);
                        }
                    }
                } catch (MalformedURLException ex) {
                    Log.logDebug(getLocalClassName(), ex.getLocalizedMessage());
                }
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page hides the loading overlay and stops the refresh spinner,
                // whatever its host.
                swipeLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);

                try {
                    URL parsedUrl = new URL(url);

                    // Order completion: the host equals the checkout host and the path contains
                    // "/orderPlaced". The purchase is reported and the local cart emptied once the
                    // flag is set.
                    if (parsedUrl.getHost().equals(checkoutUrl.getHost())) {
                        if (parsedUrl.getPath().contains("/orderPlaced")) {
                            orderPlaced = true;
                            // Reports the purchase and empties the local cart. The banner tracking
                            // id is cleared only when debug logging is on.
                            CustomApplication.getInstance().getClient().onPurchased();
                            Cart.getInstance().emptyCart(Checkout.this);
                            if (StoreConfig.getComponent().isDebugLogging()) {
                                AppPreferences.clearBannerTrackingId(getApplicationContext());
                            }
                        }
                    }
                }
                catch (MalformedURLException ex) {
                    Log.logDebug(getLocalClassName(), ex.getLocalizedMessage());
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {

                // After onDestroy has released the controller, SSL errors are not passed on.
                if(sslHelper == null) return;

                sslHelper.handleSslError(view, handler, error,
                        new ArgRunner() {
                            @Override
                            public void run(Object first, Object second) {
                            }

                            @Override
                            public void run(Object o) {

                                // The controller reports an Integer. A result of 3 opens the store
                                // through IntentUtils and finishes to HOME, and 2 only finishes to
                                // HOME. Null or any other value leaves the page as it is.
                                if(o == null) return;

                                Integer result = (Integer) o;

                                if(result == 3) {
                                    IntentUtils.openWebViewInStore(Checkout.this);

                                    // Finish checkout
                                    finishWithResult("HOME", null, false);
                                }

                                if(result == 2) {
                                    finishWithResult("HOME", null, false);
                                }
                            }
                        });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                try {
                    URL parsedUrl = new URL(url);
                    String urlPath = parsedUrl.getPath();
                    String host = parsedUrl.getHost();

                    if(orderPlaced) {
                        // If the user clicked on the button to go to the orders page,
                        // go there. Otherwise go to home.
                        finishWithResult(urlPath.endsWith("/orders") ? "ORDERS" : "HOME", null, true);
                        result = true;
                    }
                    else if (urlPath.equals("/") && (host.equals(checkoutUrl.getHost()) ||
                            (fallbackUrl != null && host.equals(fallbackUrl.getHost()))) ) {
                        finishWithResult("HOME", null, false);
                        result = true;
                    // /xx yy zzzz/p -> producto
                    } else if (urlPath.endsWith("/p")) {
                        finishWithResult("PRODUCT", urlPath, false);
                        result = true;
                    }
                } catch(MalformedURLException ex) {
                    Log.logDebug(getLocalClassName(), ex.getLocalizedMessage());
                }

                return result;
            }
        });

        webView.setOnKeyListener((v, keyCode, event) -> onWebViewKey(v, keyCode, event));
        swipeLayout.setOnRefreshListener(() -> reloadPage());

        // Exposes JsBridge to page JavaScript under the name BHAndroid, and only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(new JsBridge(), "BHAndroid");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        loadCheckoutUrl();
    }

    @Override
    public void onBackPressed() {
        // After an order, Back finishes to HOME and asks the caller to clear. Otherwise the
        // default back behaviour applies.
        if(orderPlaced)
            finishWithResult("HOME", null, true);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_progressbar_layout);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.loadingStatusBar));

        Tracker tracker = ((CustomApplication) getApplication()).getTracker();

        setupWebView();

        // getTracker may return null, so the screen view is sent only when a tracker exists.
        if(tracker != null) {
            tracker.setScreenName("Checkout");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sslHelper != null) {
            sslHelper.release();
            sslHelper = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request from the geolocation prompt uses 1544, so the stored callback and
        // origin answer that prompt, with the user's answer.
        if ( requestCode == 1544 ) {
            // An empty grantResults, as when the request is cancelled, counts as denied. The final
            // true asks the WebView to retain the decision for this origin.
            geoCallback.invoke(geoOrigin, grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED, true);
        }
    }

    /**
     * Page JavaScript calls this through BHAndroid to mirror cart edits into the local Cart: a
     * quantity of 0 removes the item, and any other value sets the new quantity.
     * JavascriptInterface calls arrive on a WebView background thread, not the UI thread.
     */
    class JsBridge {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void itemUpdated(String id, int quantity) {
            if(quantity == 0)
                Cart.getInstance().removeItem(id, getApplicationContext());
            else
                Cart.getInstance().changeItemQuantity(id, quantity,
                        getApplicationContext());
        }
    }
}
