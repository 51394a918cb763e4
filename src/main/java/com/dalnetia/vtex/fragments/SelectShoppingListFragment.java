/*
 * Base screen for choosing a shopping list. It wires a close button and a create-list row to a
 * listener set through setListener. It inflates no layout itself, so the view must come from a
 * subclass or a layout id, and it must contain both ids.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalnetia.vtex.models.ShoppingList;
import com.mercaldas.android.vtex.R;

import java.util.List;

import app.contracts.ShoppingListModificationListener;

public class SelectShoppingListFragment extends Fragment {
    protected List<ShoppingList> shoppingLists;
    protected ShoppingListModificationListener listener;

    public void setListener(ShoppingListModificationListener listener) {
        this.listener = listener;
    }

    public void setShoppingLists(List<ShoppingList> shoppingLists) {
        this.shoppingLists = shoppingLists;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.select_list_close_button).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.select_list_create_new_list_layout).setOnClickListener(this::onCreateListClicked);
    }

    /**
     * The close button reports onModificationStart, and the create row reports onModificationEnd.
     */
    private void onCloseClicked(View view) {
        listener.onModificationStart();
    }

    private void onCreateListClicked(View view) {
        listener.onModificationEnd();
    }
}
