/*
 * Shows a sign-in web page in a WebView and takes the resulting token through a JavaScript bridge.
 * The bridge accepts a token only while the page URL recorded by the WebViewClient matches the
 * sign-in URL's scheme, host and port. The token is then used to fetch the authenticated user,
 * whose email, token and login type are saved before the listener is told, on the UI thread, that
 * sign-in finished. The WebView is set up once the view exists and is released in onDestroyView,
 * and onDetach also drops the listener and the child fragment manager.
 */
package com.dalnetia.vtex.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsListener;
import app.api.AppUtils;
import app.api.Log;
import app.api.VtexApi;
import app.contracts.SearchView;

import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.VerticalSwipeRefreshLayout;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

public class VtexSignInFragment extends BaseFragment {
    private static final String SIGN_IN_URL = "https://signin.example/vtex/sign-in?an=storeapp";

    private WebView webView;
    /**
     * Written by the WebViewClient callbacks and read by bridge calls, which WebView runs on a
     * background thread, hence volatile.
     */
    private volatile String currentPageUrl;

    /**
     * Compares only scheme, host and port, so any path on the sign-in host matches. A null URL,
     * another host, or an explicit port where the constant has none (getPort gives -1) does not
     * match.
     */
    private static boolean isSignInOrigin(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        Uri signIn = Uri.parse(SIGN_IN_URL);
        return signIn.getScheme() != null && signIn.getScheme().equalsIgnoreCase(page.getScheme())
                && signIn.getHost() != null && signIn.getHost().equalsIgnoreCase(page.getHost())
                && signIn.getPort() == page.getPort();
    }

    class WebBridge {
        @JavascriptInterface
        public void setVtexToken(String token) {
            // Tokens posted while a page from another origin is loaded are dropped.
            if (!isSignInOrigin(currentPageUrl)) {
                return;
            }
            Intent intent = new Intent();
            intent.setData(Uri.parse(token));
            handleSignInToken(token);
        }

        @JavascriptInterface
        public void error() {
            Log.logMain("Error sign in handle it!");
        }
    }

    private void handleSignInToken(String signInToken) {
        VtexApi.getAuthenticatedUser(signInToken, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String userString = response.body().string();
                // Nothing is saved when the body is blank or the fragment is detached; the email
                // comes from the JSON "user" field and is empty if that field is absent.
                if (!AppUtils.isBlank(userString) && getActivity() != null) {
                    try {
                        JSONObject user = new JSONObject(userString);
                        User.getInstance(getActivity())
                            .setEmail(user.optString("user"))
                            .setSignInToken(signInToken)
                            .setSignInLoginType("vtex")
                            .save(getActivity(), aBoolean -> onUserSaved(aBoolean));
                        } catch (JSONException e) {

                        }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }

            private void onUserSaved(Boolean aBoolean) {
                // Posts the sign-in notice to the UI thread whatever the saved flag holds.
                runOnUiThreadSafely(() -> {
                    loginWithVtex();
                });
            }

            private void loginWithVtex() {
                listener.onSignedIn(AnalyticsListener.LoginMethod.VTEX);
            }
        });
    }

    private void reloadWebView() {
        webView.reload();
    }

    public static VtexSignInFragment newInstance() {
        VtexSignInFragment fragment = new VtexSignInFragment();
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {

        // Relies on getView, so this must run after onCreateView, as onViewCreated ensures.
        webView = getView().findViewById(R.id.webView);
        final VerticalSwipeRefreshLayout layout = getView().findViewById(R.id.webViewWrapper);
        final RelativeLayout loading = getView().findViewById(R.id.loading);
        final ProgressBar progressBar = getView().findViewById(R.id.progress);
        final TextView progressText = getView().findViewById(R.id.progressText);

        // The loading overlay shows from 0% until onPageFinished hides it and reveals the swipe
        // layout.
        loading.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");

        layout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecondary);

        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.logTagged("SIGNIN",message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // Progress is a percentage, e.g. 42 shows "42%".
                progressText.setText(Integer.toString(progress)+"%");
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.logTagged("SIGNIN",consoleMessage.message() + " at " +
                        consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled by this client.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording the URL when a page starts, as well as when it finishes, makes the
                // origin check follow a navigation as soon as it begins.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                layout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                layout.setRefreshing(false);
            }
        });
        // Registered before the first load so the pages see the bridge object under this name.
        webView.addJavascriptInterface(new WebBridge(), "BHAndroid");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String signInUrl = SIGN_IN_URL;
        webView.loadUrl(signInUrl);

        // Pull-to-refresh reloads the page, and onPageFinished ends the refresh spinner.
        layout.setOnRefreshListener(this::reloadWebView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SearchView, or this cast throws ClassCastException on
        // attach.
        listener = (SearchView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_progressbar_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loading a blank page and clearing history leave the sign-in page before destroy; nulling
        // the field makes onDetach skip its own destroy.
        if (webView != null) {
            // Release the WebView
            webView.setTag(null);
            webView.removeAllViews();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean handlesBackPress() {
        // Back presses are never consumed here.
        return false;
    }

    /*
     * Clears the child fragment manager through reflection and destroys the WebView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        //NULL the listener
        listener = null;

        try {
            // Either reflection failure is rethrown as an unchecked RuntimeException, so detach
            // fails if the field is missing.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Runs only when onDestroyView has not already released the WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView();
    }

}
