/*
 * Shows the shared web view at the URL that setUrlKey builds from the getZipCode value, set before
 * setupWebView loads it.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.View;

import app.store.StoreConfig;

public class UrlWebFragment extends BaseWebViewFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUrlKey(StoreConfig.getComponent().getZipCode());
        setupWebView(view);
    }
}
