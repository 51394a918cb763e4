/*
 * Shows a payment page in the base WebView and goes back once navigation reaches a URL containing
 * "payment-done". The URL given to newInstance is stored under the "URL" argument key and passed
 * to the base class before the WebView is set up.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.View;

public class PaymentFragment extends BaseWebViewFragment {

    public static PaymentFragment newInstance(String url) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A URL containing "payment-done" calls goBack and returns true without deferring to the
     * base class.
     */
    @Override
    protected boolean shouldHandleUrl(String url) {
        if (url != null && url.contains("payment-done")) {
            listener.goBack();
            return true;
        }

        return super.shouldHandleUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must already be set, so this fragment has to be created through
        // newInstance.
        String urlKey = getArguments().getString("URL");
        setUrlKey(urlKey);

        setupWebView(view);
    }

}
