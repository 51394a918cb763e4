/*
 * Lets the user pick a single shopping list to receive a set of SKUs. The inherited shoppingLists
 * fill a SingleShoppingListAdapter built with multi-select off, whose holders report the tapped
 * position through onListSelected. That records the chosen list and enables the save button, and
 * clicking save sends the SKUs and the chosen list to the listener as a
 * SingleShoppingListModifications. The SKUs are read only when save is clicked, so setSkus must be
 * called before then.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.SingleShoppingListModifications;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.CustomButton;
import com.mercaldas.android.vtex.R;

import java.util.List;

import adapters.SingleShoppingListAdapter;
import app.ui.holders.SingleShoppingListViewHolder;

public class EditSingleShoppingListFragment extends SelectShoppingListFragment
    implements SingleShoppingListViewHolder.Listener {
    private List<Sku> skus;
    /**
     * Nothing here changes it, so the adapter is always built in single-select mode.
     */
    private boolean isMultiSelect = false;
    private ShoppingList selectedList;
    private CustomButton saveButton;

    public void setSkus(List<Sku> skus) {
        this.skus = skus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_single_shopping_list,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        saveButton = view.findViewById(R.id.select_list_save_button);
        // Starting disabled ensures selectedList has been set before onCloseClicked can run.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this::onCloseClicked);
        RecyclerView shoppingListRecyclerView = view.findViewById(
            R.id.select_single_shopping_list_recycler_view);
        shoppingListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SingleShoppingListAdapter adapter = new SingleShoppingListAdapter(shoppingLists, isMultiSelect, this);
        shoppingListRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onListSelected(int position) {
        saveButton.setEnabled(true);
        // A later tap replaces the earlier choice; position indexes the same shoppingLists list
        // the adapter was given.
        selectedList = shoppingLists.get(position);
    }

    private void onCloseClicked(View view) {
        listener.onModificationsApplied(
            new SingleShoppingListModifications(skus, selectedList)
        );
    }

}
