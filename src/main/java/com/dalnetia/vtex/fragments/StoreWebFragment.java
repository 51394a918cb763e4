/*
 * Shows a store web page through the web-view base class, choosing the URL key from the saved
 * store when the view is created and again on reset, where the page is then reloaded.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.store.StoreConfig;

import android.os.Bundle;
import android.view.View;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Store;

public class StoreWebFragment extends BaseWebViewFragment {

    @Override
    public void resetState() {
        super.resetState();

        loadStoreUrl();
        webView.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadStoreUrl();
        setupWebView(view);
    }

    private void loadStoreUrl() {
        Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        // Falls back to the configured category value when no store is saved or its base URL or
        // the brand is blank; otherwise base URL B and brand X give the key BX.
        setUrlKey(store == null || AppUtils.isBlank(store.getBaseUrl()) || AppUtils.isBlank(StoreConfig.getComponent().getBrand())
                ? StoreConfig.getComponent().getCategoryValue()
                : store.getBaseUrl() + StoreConfig.getComponent().getBrand());
    }
}
