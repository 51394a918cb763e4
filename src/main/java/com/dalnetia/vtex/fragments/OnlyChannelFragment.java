/*
 * Shows a single store name in an inflated layout. The name can be set before or after the view
 * exists: setStoreName stores it, and whichever of setStoreName or onViewCreated runs last writes
 * it into the TextView.
 */
package com.dalnetia.vtex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

/**
 * Content of Main's only-channel overlay: it names the one store the app sells in.
 */
public class OnlyChannelFragment extends Fragment {

    private String storeName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_only_channel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showStoreName();
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
        showStoreName();
    }

    private void showStoreName() {
        View view = getView();
        // Before the view is created getView() returns null, so the name is only kept here and is
        // shown later by onViewCreated.
        if (view != null) {
            TextView storeNameView = view.findViewById(R.id.onlyChannelStoreName);
            storeNameView.setText(storeName);
        }
    }
}
