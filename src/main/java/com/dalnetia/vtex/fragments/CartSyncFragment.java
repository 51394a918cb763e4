/*
 * Inflates the cart-sync layout and fills one TextView with a line per SKU in the shared Cart. The
 * lines are read once, when the view is created.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

/**
 * Shown under the mini cart once CartSyncSummaryActivity has put products of past orders into the
 * cart: it lists what the cart now holds.
 */
public class CartSyncFragment extends BaseFragment {

    public static CartSyncFragment newInstance() {
        return new CartSyncFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cart_sync, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StringBuilder items = new StringBuilder();
        for (Sku sku : Cart.getInstance().getItems().values()) {
            // Each line is the selected quantity and name, formatted through the cart_sync_item
            // string.
            items.append(getString(R.string.cart_sync_item, sku.getSelectedQuantity(), sku.getName())).append('\n');
        }
        TextView itemsView = view.findViewById(R.id.cartSyncItems);
        // trim drops the final newline, and an empty cart leaves the text empty.
        itemsView.setText(items.toString().trim());
    }

    @Override
    public boolean handlesBackPress() {
        // The back press is never consumed.
        return false;
    }
}
