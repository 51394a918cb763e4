/*
 * Hosts a WebView inside a pull-to-refresh wrapper, with a loading overlay and a percent progress
 * bar. Subclasses set url through setUrlKey, and may also set jsInterface, scriptName or
 * shouldHandleUrl; they then call setupWebView from onViewCreated, which wires the chrome and page
 * clients and starts the load. Each finished page hides the overlay, stops the refresh spinner and
 * injects the asset script, and a swipe reloads the page. onDestroyView blanks and destroys the
 * WebView and releases the SSL helper, while onDetach clears the listener and the platform
 * Fragment's child fragment manager.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.IntentUtils;
import app.api.Log;
import app.api.SslErrorController;
import app.contracts.ArgRunner;
import app.store.StoreConfig;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetia.vtex.views.VerticalSwipeRefreshLayout;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;

public class BaseWebViewFragment extends BaseFragment {

    protected WebView webView;
    /**
     * Empty until setUrlKey runs; setupWebView loads whatever value this field holds at that
     * moment.
     */
    protected String url = "";
    /**
     * Asset file read and injected on every page finish through getScriptName, so a subclass can
     * assign another name and it applies from the next finished page.
     */
    protected String scriptName = "base-webview.js"; // assets name
    protected SslErrorController sslHelper;
    /**
     * Exposed to page scripts as BHAndroid only if it is set before setupWebView runs, because
     * that is the only place it is added.
     */
    protected Object jsInterface = null;

    private void reloadWebView() {
        this.webView.reload();
    }

    public String getScriptName() {
        return this.scriptName;
    }

    /**
     * Needs the inflated layout because it looks up views by R.id, and it loads url at the end, so
     * setUrlKey must come first; backHandler gets the WebView for scroll tracking.
     */
    public void setupWebView(final View view) {
        sslHelper  = new SslErrorController(getActivity());

        webView = (WebView) view.findViewById(R.id.webView);
        backHandler.addScrollListener(webView);

        final VerticalSwipeRefreshLayout webViewWrapper = (VerticalSwipeRefreshLayout) view.findViewById(R.id.webViewWrapper);
        final RelativeLayout layoutLoading = (RelativeLayout) view.findViewById(R.id.loading);

        final ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
        final TextView progressText = (TextView)view.findViewById(R.id.progressText);
        // The overlay starts visible at 0% and is hidden in onPageFinished.
        layoutLoading.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        progressText.setText("0%");

        webViewWrapper.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecondary);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks the console message as handled once it is logged with its
            // source and line.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.logTagged("BASE_WEBVIEW", cm.message() + " at " +
                        cm.sourceId() +":"+ cm.lineNumber());
                return true;
            }
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.logTagged("BASE_WEBVIEW", message + " -- From line "+ lineNumber+ " of " + sourceID);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                progressText.setText(newProgress+"%");
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A subclass returning true from shouldHandleUrl consumes the URL, and the WebView
                // loads nothing.
                if (shouldHandleUrl(url)) {
                    return true;
                }
                // The pattern must match the whole string, so an http or https link is handed to
                // IntentUtils.openUrl instead of this WebView; null and other schemes return
                // false, and the WebView loads them itself.
                if (url != null && url.matches("^https?://.*")) {
                    IntentUtils.openUrl(getActivity(), url);
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewWrapper.setVisibility(View.VISIBLE);
                layoutLoading.setVisibility(View.GONE);
                webViewWrapper.setRefreshing(false);
                // The script is read again from assets on each finished page, including after each
                // swipe reload, and runs in the page through a javascript: URL; a null read skips
                // injection.
                String script = AppUtils.readAssetText(getActivity(), getScriptName());
                if (script!=null) {
                    view.loadUrl("javascript:" + script);
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // After onDestroyView the helper is null, so later SSL errors are not passed to
                // any helper.
                if (sslHelper==null) return;
                sslHelper.handleSslError(view, handler, error, new ArgRunner() {
                    @Override
                    public void run(Object first, Object second) {
                    }

                    @Override
                    public void run(Object response) {
                        // A reply of 3 opens the store web view through IntentUtils and navigates
                        // back, a reply of 2 only navigates back, and null or any other value does
                        // nothing.
                        if (null==response) return;
                        Integer value = (Integer) response;
                        if (value==3) {
                            IntentUtils.openWebViewInStore(getActivity());
                            if (listener!=null) {
                                listener.goBack();
                            }
                        }
                        if (value==2) {
                            if (listener!=null) {
                                listener.goBack();
                            }
                        }
                    }
                });
            }
        });
        if (this.jsInterface!=null) {
            webView.addJavascriptInterface(this.jsInterface, "BHAndroid");
        }

        final WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Remote debugging of web contents is switched on only for debuggable builds.
        if ( 0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.loadUrl(url);

        // Pull-to-refresh reloads the current page; onPageFinished then clears the spinner.
        webViewWrapper.setOnRefreshListener(() -> reloadWebView());
    }

    /**
     * Stores the path after StoreConfig appends its query parameters; it only takes effect if
     * called before setupWebView.
     */
    public void setUrlKey(String path) {
        this.url = StoreConfig.getComponent().appendQueryParams(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_progressbar_layout,container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The WebView loads about:blank and clears its history before it is destroyed, and the
        // field is nulled so later calls see no WebView.
        if (this.webView!=null) {
            this.webView.setTag(null);
            this.webView.removeAllViews();
            this.webView.loadUrl("about:blank");
            this.webView.clearHistory();
            this.webView.destroy();
            this.webView = null;
        }
        if (this.sslHelper!=null) {
            this.sslHelper.release();
            this.sslHelper = null;
        }
        // Dropping the interface means a later setupWebView registers none unless it is assigned
        // again.
        if (this.jsInterface!=null) {
            this.jsInterface = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;

        try {
            // Clears the platform Fragment's private mChildFragmentManager by reflection; if the
            // field is missing or not accessible, detaching fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Hook for subclasses: returning true claims a URL before the http/https handoff in
     * shouldOverrideUrlLoading.
     */
    protected boolean shouldHandleUrl(String url) {
        return false;
    }
}
