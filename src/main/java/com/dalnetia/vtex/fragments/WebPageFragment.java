/*
 * Web view page pointed at the store's site. When offers are enabled in the store config, tel
 * links go to the dialer and WhatsApp links go to a WhatsApp intent.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.IntentUtils;
import app.store.StoreConfig;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Store;

public class WebPageFragment extends BaseWebViewFragment {
    private void loadStoreUrl() {
        final Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        // The key is the restored store's base URL followed by the config title, when the store
        // exists and both values are non-blank. Otherwise it falls back to the config name.
        setUrlKey(store != null &&
            !AppUtils.isBlank(store.getBaseUrl()) &&
            !AppUtils.isBlank(StoreConfig.getComponent().getTitle()) ?
                store.getBaseUrl() + StoreConfig.getComponent().getTitle() :
                StoreConfig.getComponent().getName());
    }

    @Override
    public void resetState() {
        super.resetState();
        loadStoreUrl();
        // The key is recomputed first, so a reset reloads the store page from the current config.
        webView.loadUrl(url);
    }

    @Override
    protected boolean shouldHandleUrl(String url) {
        if (StoreConfig.getComponent().isOfferEnabled()) {
            final Uri uri = Uri.parse(url);
            // The number is the text between the first and second colon, so tel:555 dials 555.
            if ("tel".equals(uri.getScheme()) && url.contains(":")) {
                IntentUtils.dialPhone(getActivity(), url.split(":")[1]);
            } else if ("api.whatsapp.com".equals(uri.getHost())) {
                final String phone = uri.getQueryParameter("phone");
                final String text = uri.getQueryParameter("text");
                getActivity().startActivity(IntentUtils.buildWhatsAppIntent(
                    getActivity().getPackageManager(),
                    phone,
                    text
                ));
            } else {
                // Returning false leaves the URL to the web view, and returning true means it was
                // handled here.
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadStoreUrl();
        setupWebView(view);
    }
}
