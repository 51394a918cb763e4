/*
 * Shows the signed-in user's shopping lists, lets the user select lists to delete or to add to the
 * cart, and keeps the adapter in step with a local copy of the lists. Loading runs in two stages:
 * the lists come from the shopping-list service, then one product fetch covers every distinct SKU,
 * which sets availability and fills the products used for SKU lookup. Service and API callbacks
 * move to the UI thread before touching views or state. The timer callbacks drive bulk actions:
 * start toggles select-all, each tick adds the selected lists to the cart, and stop asks whether
 * to delete the selection.
 */
package com.dalnetia.vtex.fragments;

import app.adapters.DefaultShoppingListAdapter;
import app.api.RetryingUnauthorizedHandler;
import app.api.AppUtils;
import app.api.VtexApi;
import app.contracts.ResponseCallback;
import app.contracts.ShoppingListListener;
import app.contracts.TimedListener;
import app.service.ShoppingListService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.CartCartelMessage;
import com.dalnetia.vtex.views.CustomAlertDialog;
import com.dalnetia.vtex.views.OptionsHeaderLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingListsFragment extends BaseFragment implements ShoppingListListener, TimedListener {
    /**
     * Local copy of the lists given to the adapter; the load, delete and activity-result paths
     * change it, each on the UI thread.
     */
    private final List<ShoppingList> shoppingLists = new ArrayList<>();
    /**
     * Products from the last successful fetch, searched by findSkuById, so a SKU the fetch did not
     * return, or any SKU before a fetch succeeds, cannot be added to the cart.
     */
    private List<Product> products = new ArrayList<>();

    private RelativeLayout progressLayout;
    private OptionsHeaderLayout optionsHeader;
    private FloatingActionButton createListFab;
    private CartCartelMessage cartMessage;
    private DefaultShoppingListAdapter adapter;

    /**
     * Collects the IDs of the selected lists and sends one delete request; the progress stays
     * shown until the callback's success or error path hides it.
     */
    private void deleteLists() {
        showProgress();

        List<Integer> ids = new ArrayList<>();
        List<ShoppingList> selectedList = adapter.getSelectedLists();
        for (ShoppingList shoppingList:
             selectedList) {
            ids.add(shoppingList.getId());
        }

        requestDeleteLists(getActivity(), ids, new DeleteListsCallback(getActivity(), ids));
    }

    /**
     * Does nothing once the fragment has no activity; the callback is passed in so a retry can
     * reuse the same instance.
     */
    private void requestDeleteLists(Activity activity, List<Integer> ids, SignOutCallback<Object> runnable) {
        if (activity != null) {
            ShoppingListService.getInstance(activity).deleteShoppingLists(ids, runnable);
        }
    }

    /**
     * Builds the distinct SKU IDs across all lists in first-seen order, e.g. lists [a, b] and [b,
     * c] give [a, b, c], so each product is fetched once.
     */
    private void loadListProducts() {
        List<String> skus = new ArrayList<>();
        for (ShoppingList list : shoppingLists) {
            List<String> skusList = list.getSkusList();
            for (String sku : skusList) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }

        // With no SKUs there is nothing to fetch, so the lists are shown at once.
        if (skus.isEmpty()) {
            hideProgress();
            adapter.setLists(shoppingLists);
            return;
        }

        VtexApi.fetchProductsBySkuIds(getActivity(), skus, new ResponseCallback<List<Product>>() {
            @Override
            public void onResponse(List<Product> products) {
                // Availability, the products field and the adapter are touched only on the UI
                // thread.
                runOnUiThreadSafely(() -> onProductsLoaded(products));
            }

            @Override
            public void onError(final String message) {
                runOnUiThreadSafely(() -> showError());
            }

            // On failure the lists are still shown, only without refreshed availability, and the
            // error toast also hides the progress.
            private void showError() {
                adapter.setLists(shoppingLists);

                showErrorToast(getString(R.string.errorOccurred));
            }

            @Override
            public void onUnauthorized() {
                // Unauthorized is handled as a plain error here, with the generic message.
                onError(getString(R.string.errorOccurred));
            }

            private void onProductsLoaded(List<Product> products) {
                // Availability is set on every list before the adapter redraws, so rows reflect
                // the fetched products.
                for (ShoppingList list : shoppingLists) {
                    list.updateProductsAvailability(products);
                }
                ShoppingListsFragment.this.products = products;
                adapter.setLists(shoppingLists);
                hideProgress();
            }
        });
    }

    /**
     * Handles the list load: a response replaces the local lists, while an error shows a toast and
     * leaves the screen.
     */
    private class LoadListsCallback extends SignOutCallback<List<ShoppingList>> {
        LoadListsCallback(Context context) {
            super(context);
        }

        @Override
        public void onError(String message) {
            runOnUiThreadSafely(() -> showLoadError(message));
        }

        private void showLoadError(String message) {
            showErrorToast(message);
            listener.goBack();
        }

        @Override
        public void onResponse(List<ShoppingList> shoppingLists) {
            runOnUiThreadSafely(() -> replaceLists(shoppingLists));
        }

        /**
         * The final field is cleared and refilled, not reassigned. With no lists only the progress
         * is hidden; otherwise the adapter gets the lists once the product fetch ends.
         */
        private void replaceLists(List<ShoppingList> shoppingLists) {
            ShoppingListsFragment.this.shoppingLists.clear();
            ShoppingListsFragment.this.shoppingLists.addAll(shoppingLists);
            if(ShoppingListsFragment.this.shoppingLists.isEmpty()) {
                hideProgress();
            } else {
                loadListProducts();
            }
        }

        @Override
        protected void onRetry() {
            if (getActivity() != null) {
                ShoppingListService.getInstance(getActivity()).getShoppingLists(this);
            }
        }
    }

    private void loadLists() {
        if (getActivity() != null) {
            ShoppingListService.getInstance(getActivity()).getShoppingLists(new LoadListsCallback(getActivity()));
        }
    }

    /**
     * Scans every product's SKUs, comparing IDs case-insensitively and stopping at the first
     * match; returns null when no loaded product has the ID.
     */
    private Sku findSkuById(String skuId) {
        Sku sku = null;
        for (int i = 0; i < products.size() && sku == null; i++) {
            ArrayList<Sku> skus = products.get(i).getSkus();
            for (int j = 0; j < skus.size() && sku == null; j++) {
                if(skus.get(j).getId().equalsIgnoreCase(skuId)) {
                    sku = skus.get(j);
                }
            }
        }
        return sku;
    }

    private void hideProgress() {
        postProgressVisibility(View.GONE);
    }

    private boolean hasSelectedLists() {
        // Reads the adapter's selection mode, not the count of selected lists.
        return adapter.isSelectionMode();
    }

    private void onDeleteConfirmed(CustomAlertDialog dialog, View view) {
        dialog.dismiss();
        deleteLists();
    }

    private void onCreateListClick(View view) {
        // Clicks are ignored while the progress overlay shows; the flag tells the listener whether
        // any list already exists.
        if (progressLayout.getVisibility() == View.GONE) {
            listener.openShoppingLists(!shoppingLists.isEmpty());
        }
    }

    private void setProgressVisibility(final int visibility) {
        progressLayout.setVisibility(visibility);
    }

    private void showListAddedMessage(boolean plural) {
        // The listener refreshes totals before the message appears; the plural flag picks the text
        // for several lists or for one.
        listener.refreshTotalsAndHideBackArrow();
        int messageId = plural ? R.string.lists_added : R.string.list_added;
        cartMessage.setText(messageId);
        cartMessage.show();
    }

    private void showErrorToast(String message) {
        // Hides the progress too, so every error path that shows a toast also ends the spinner.
        hideProgress();
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showProgress() {
        postProgressVisibility(View.VISIBLE);
    }

    private void postProgressVisibility(final int visibility) {
        // Posts to the UI thread so showProgress and hideProgress can be called from network
        // callbacks.
        runOnUiThreadSafely(() -> setProgressVisibility(visibility));
    }

    @Override
    public boolean handlesBackPress() {
        // In selection mode, back leaves the selection instead of navigating; back is also
        // consumed while the progress overlay is visible.
        boolean handlesBackPress = hasSelectedLists();
        if (handlesBackPress) {
            showSelectionOptions();
        }
        return handlesBackPress || progressLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean keepsBackStack() {
        return true;
    }

    @Override
    public void onShoppingListLoaded(ShoppingList list) {
        listener.onShoppingListSelected(list);
    }

    /**
     * Leaves selection mode; with onRefresh it flips the header between its two states, showing
     * the create button here and hiding it there.
     */
    public void showSelectionOptions() {
        // Clear the list selection
        adapter.clearSelection();

        // Toggle the header views and show the create button
        optionsHeader.toggleViews();
        createListFab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        optionsHeader.toggleViews();
        createListFab.setVisibility(View.GONE);
    }

    @Override
    public void onTimerStart() {
        // While the cart message is on screen the timer actions do nothing, here and in tick and
        // stop.
        if (cartMessage.isShown()) return;
        adapter.toggleSelectAll();
    }

    @Override
    public void onTimerStop() {
        int selectedListsCount = adapter.getSelectedLists().size();
        // Asks before deleting only when something is selected; the text is singular for exactly
        // one list and plural otherwise.
        if (!cartMessage.isShown() && selectedListsCount != 0) {
            // Display a deletion confirmation dialog
            CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
            int descriptionId = selectedListsCount == 1 ?
                    R.string.delete_single_shopping_list_alert :
                    R.string.delete_many_shopping_lists_alert;
            dialog.setDescription(descriptionId);
            dialog.setAcceptButton(R.string.delete, view -> onDeleteConfirmed(dialog, view));
            dialog.setCancelText(R.string.cancel);
            dialog.show();
        }
    }

    @Override
    public void onTimerTick() {
        // Adds every selected list's products to the cart in one pass; skipped with nothing
        // selected or while the cart message shows.
        if (adapter.getSelectedLists().isEmpty() || cartMessage.isShown()) return;

        // In express mode, at or over the cart limit, nothing is added and the limit message shows
        // instead.
        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
            showCartLimitMessage(false);
            return;
        }

        // Quantities of a SKU shared by several lists are summed, e.g. 2 in one list and 3 in
        // another put 5 in the cart.
        Map<Sku, Integer> selectedSkus = new HashMap<>();

        for (ShoppingList list : adapter.getSelectedLists()) {
            for (String skuId : list.getSkusList()) {
                Sku sku = findSkuById(skuId);
                // SKU IDs not found among the loaded products are skipped.
                if (sku != null) {
                    int quantity = list.getProductQuantity(sku.getId());
                    if (selectedSkus.containsKey(sku)) {
                        quantity += selectedSkus.get(sku);
                    }
                    selectedSkus.put(sku, quantity);
                }
            }
        }

        // The cart may drop SKUs that do not fit its type; the kept ones are still added, and the
        // size check below shows the limit dialog when any were dropped, e.g. 3 merged SKUs
        // filtered to 2.
        List<Sku> skus = Cart.getInstance().filterByCartType(new ArrayList<>(selectedSkus.keySet()));

        boolean cartItemLimitExceeded = false;
        boolean crossDelivery = false;
        for (Sku sku : skus) {
            int quantity = selectedSkus.get(sku);
            // The flags are OR-ed across SKUs so that one toast and one cross-delivery dialog
            // cover the whole batch, shown after all items are added.
            cartItemLimitExceeded |= Cart.getInstance().isSkuCartLimitExceeded(sku, quantity);
            Cart.getInstance().addItemQuantity(sku, getActivity(), quantity, true);
            crossDelivery |= sku.hasCrossDelivery();
        }

        if (!skus.isEmpty()) {
            showListAddedMessage(true);
        }

        if (skus.size() != selectedSkus.keySet().size()) {
            showCartLimitDialog(false);
        }

        if (cartItemLimitExceeded) {
            showCartLimitReachedToast();
        }

        if (crossDelivery) {
            AppUtils.showCrossDeliveryDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result carries the new list as JSON under NEW_SHOPPING_LIST; it is appended
        // to both the local copy and the adapter.
        if (resultCode == Activity.RESULT_OK) {
            ShoppingList newList = new Gson().fromJson(data.getStringExtra("NEW_SHOPPING_LIST"), ShoppingList.class);
            shoppingLists.add(newList);
            adapter.addList(newList);
        } else if (data != null && data.hasExtra("REQUEST_SIGN_IN")) {
            listener.signOut();
            listener.requestSignIn("LISTS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping_lists, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A signed-out user is sent back and asked to sign in; the early return leaves the views
        // unbound and loads nothing.
        if (!User.isLogged(getActivity())) {
            listener.goBack();
            listener.requestSignIn("LISTS");
            return;
        } else {
            listener.onFragmentStarted("LISTS");
        }

        progressLayout = view.findViewById(R.id.progress);

        // Setup the options header layout
        optionsHeader = view.findViewById(R.id.shopping_lists_options_layout);
        optionsHeader.setTitle(R.string.list_title);
        optionsHeader.setListener(this);

        // Setup the create list button
        createListFab = view.findViewById(R.id.shopping_lists_create_new_list_fab);
        createListFab.setOnClickListener(this::onCreateListClick);

        // Setup the cart cartel
        cartMessage = view.findViewById(R.id.shopping_lists_cart_cartel);

        // Setup the lists RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.shopping_lists_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new DefaultShoppingListAdapter(this));

        // Loading starts only after the adapter exists, since the load callbacks hand the lists to
        // it.
        loadLists();
    }

    @Override
    public void onShoppingListUpdated(ShoppingList list) {
        // Adds one list's products to the cart by the same rules as onTimerTick, but quantities
        // come straight from this list with no summing across lists.
        if (list.isEmpty() || cartMessage.isShown()) return;

        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
            showCartLimitMessage(false);
            return;
        }

        Cart cart = Cart.getInstance();
        Activity activity = getActivity();

        List<Sku> selectedSkus = new ArrayList<>();
        for (String skuId : list.getSkusList()) {
            Sku sku = findSkuById(skuId);
            if (sku != null) selectedSkus.add(sku);
        }

        List<Sku> skus = cart.filterByCartType(selectedSkus);

        boolean cartItemLimitExceeded = false;
        boolean crossDelivery = false;
        for (Sku sku : skus) {
            int quantity = list.getProductQuantity(sku.getId());
            cartItemLimitExceeded |= Cart.getInstance().isSkuCartLimitExceeded(sku, quantity);
            cart.addItemQuantity(sku, activity, quantity, true);
            crossDelivery |= sku.hasCrossDelivery();
        }

        if (!skus.isEmpty()) {
            showListAddedMessage(false);
        }

        // The limit dialog shows when the cart-type filter dropped any of the SKUs found.
        if (skus.size() != selectedSkus.size()) {
            showCartLimitDialog(false);
        }

        if (cartItemLimitExceeded) {
            showCartLimitReachedToast();
        }

        if (crossDelivery) {
            AppUtils.showCrossDeliveryDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onTimerReset() {
        showSelectionOptions();
    }

    /**
     * Retries are left to the base handler; once they are used up, the user is signed out and
     * asked to sign in with the LISTS key.
     */
    private abstract class SignOutCallback<T> extends RetryingUnauthorizedHandler<T> {
        SignOutCallback(Context context) {
            super(context);
        }

        @Override
        protected void onRetryExhausted() {
            listener.signOut();
            listener.requestSignIn("LISTS");
        }
    }

    /**
     * Keeps the requested IDs so a retry re-sends the same delete and a success removes exactly
     * those lists locally.
     */
    private class DeleteListsCallback extends SignOutCallback<Object> {
        DeleteListsCallback(Context context, List ids) {
            super(context);
            this.ids = ids;
        }

        @Override
        public void onError(String error) {
            runOnUiThreadSafely(() -> showDeleteError(error));
        }

        private void showDeleteError(String error) {
            showErrorToast(error);
        }

        @Override
        public void onResponse(Object response) {
            runOnUiThreadSafely(() -> removeDeletedLists(ids));
        }

        private void removeDeletedLists(List ids) {
            // Rebuilds the local copy without the deleted IDs, e.g. lists 1, 2 and 3 with 2
            // deleted leave 1 and 3; the adapter removes its own selected rows separately.
            List<ShoppingList> oldShoppingLists = new ArrayList<>(shoppingLists);
            shoppingLists.clear();

            for (ShoppingList oldShoppingList : oldShoppingLists) {
                if (!ids.contains(oldShoppingList.getId())) {
                    shoppingLists.add(oldShoppingList);
                }
            }

            adapter.removeSelectedLists();
            hideProgress();
        }

        @Override
        protected void onRetry() {
            requestDeleteLists(getActivity(), ids, this);
        }

        final List ids;

    }
}
