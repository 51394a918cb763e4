/*
 * Shows a web page whose URL key is the configured country code, setting the key when the view is
 * created and again on reset, where the page is then reloaded.
 */
package com.dalnetia.vtex.fragments;

import app.store.StoreConfig;

import android.os.Bundle;
import android.view.View;

public class ContentWebFragment extends BaseWebViewFragment {

    @Override
    public void resetState() {
        super.resetState();

        setUrlKey(StoreConfig.getComponent().getCountryCode());
        webView.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUrlKey(StoreConfig.getComponent().getCountryCode());
        setupWebView(view);
    }
}
