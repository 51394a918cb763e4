/*
 * Store picker that fills a spinner with store names from StoreConfig and falls back to the
 * parent's loading when no stores are configured. loadStores shows progress and the selector
 * layout, onStoresLoaded fills the spinner and selects a lone store automatically, and
 * openStoreSelection maps the name chosen in the spinner back to a Store.
 */
package com.dalnetia.vtex.fragments;

import android.view.View;
import android.widget.ArrayAdapter;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import app.store.StoreConfig;

import java.util.ArrayList;
import java.util.List;

public class StoreSelectorFragment extends BaseStoreSelectorFragment {
    @Override
    public void openStoreSelection() {
        try {
            // The first store whose name equals the selection is used; any exception, such as one
            // from a null selection, is caught, and the call then does nothing.
            final String storeNameToOpen = storesSpinner.getSelectedItem().toString();
            for(final Store store : stores) {
                if (store.name.equals(storeNameToOpen)) {
                    onStoreSelected(store);
                    if ( getActivity().getLocalClassName().equals( Main.class.getName() ) ) {
                        populateStores();
                    }
                    break;
                }
            }
        }catch(Exception e){}
    }

    @Override
    public void loadStores() {
        this.retryLayout.setVisibility(View.GONE);
        this.salesChannelWrapper.setVisibility(View.GONE);
        this.salesChannelProgress.setVisibility(View.VISIBLE);

        stores = StoreConfig.getComponent().getStores();

        // The switcher advances only when its next view is the selector layout, so repeated calls
        // do not switch it away again.
        if (viewSwitcher.getNextView().getId()==R.id.store_selector_switcher_layout) {
            viewSwitcher.showNext();
        }
        if (stores.isEmpty()) {
            super.loadStores();
        } else {
            onStoresLoaded();
        }
    }

    @Override
    protected void onStoresLoaded() {
        // Returns early once these views are null.
        if (salesChannelProgress==null || salesChannelWrapper==null) return;
        populateStores();
        salesChannelProgress.setVisibility(View.GONE);
        salesChannelWrapper.setVisibility(View.VISIBLE);
        // A single store is reported as selected without any user input.
        if (stores.size() == 1) {
            notifyStoreSelected(stores.get(0));
        }
    }

    public void populateStores () {
        final List<String> spinnerArray = new ArrayList<>();
        for (final Store store : stores) {
            spinnerArray.add(store.name);
        }
        storesSpinner.setPrompt(getResources().getString(R.string.select));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storesSpinner.setAdapter(spinnerArrayAdapter);
        if (spinnerArray.size() == 1) {
            storesSpinner.setSelection(0);
        }
    }
}
