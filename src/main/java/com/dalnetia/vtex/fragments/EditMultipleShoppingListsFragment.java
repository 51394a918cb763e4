/*
 * Lets the user change which shopping lists one SKU belongs to. The inherited shoppingLists and
 * the SKU from setSku feed a ShoppingListsAdapter, whose view holders report each change back
 * through onSelectionChanged. The save button starts disabled, is enabled by the first change, and
 * on click passes the adapter's collected modifications to the listener. setSku has to be called
 * before the view is created, because the adapter receives the SKU at that point.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import app.adapters.ShoppingListsAdapter;
import app.ui.holders.ShoppingListsViewHolder;

public class EditMultipleShoppingListsFragment extends SelectShoppingListFragment
implements ShoppingListsViewHolder.Listener {
    private Sku sku;
    private View saveButton;

    public void setSku(Sku sku) {
        this.sku = sku;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_multiple_shopping_lists,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        saveButton = view.findViewById(R.id.select_list_save_button);
        // Stays disabled until onSelectionChanged fires, so an unchanged selection cannot be
        // saved.
        saveButton.setEnabled(false);

        RecyclerView recyclerView = view.findViewById(R.id.select_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ShoppingListsAdapter adapter = new ShoppingListsAdapter(this, shoppingLists, sku);
        recyclerView.setAdapter(adapter);

        // The lambda keeps this adapter instance, so the click reads the changes gathered by the
        // same adapter the list displays.
        saveButton.setOnClickListener(v -> onSaveClick(adapter, v));
    }

    /**
     * Passes the adapter's accumulated changes to listener.
     */
    private void onSaveClick(ShoppingListsAdapter adapter, View v) {
        listener.onModificationsApplied(adapter.getModifications());
    }

    @Override
    public void onSelectionChanged() {
        // Only the first change alters the button; later changes leave it enabled, and nothing
        // here disables it again.
        if (!saveButton.isEnabled()) {
            saveButton.setEnabled(true);
        }
    }
}
