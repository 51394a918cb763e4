package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.View;

import app.store.StoreConfig;

public class HomeWebFragment extends BaseWebViewFragment {

    public static HomeWebFragment newInstance() {
        return new HomeWebFragment();
    }

    /**
     * Shows the app bar, then returns false so the back press is still handled elsewhere; listener
     * must be non-null here.
     */
    @Override
    public boolean handlesBackPress() {
        listener.showAppBar();
        return super.handlesBackPress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The URL must be set before setupWebView, which loads it immediately.
        setUrlKey(StoreConfig.getComponent().getAssetsUrl());
        setupWebView(view);
    }
}
