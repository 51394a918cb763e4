/*
 * Shows the products of one shopping list and lets the user add the whole list or a selection to
 * the cart, or delete selected items from the list. The list object comes from setShoppingList or
 * from saved state, and onViewCreated needs it before any work is done. onViewCreated wires the
 * views and fetches the list through ShoppingListService. The fetch callback merges the returned
 * SKUs into the list, and loadProducts then fetches those products through VtexApi into the shared
 * products list, the adapter, and the total and count labels. Timer callbacks drive selection:
 * start enables it, tick adds the selected products to the cart, stop asks to confirm deletion,
 * and reset clears it. Network callbacks change views only through runOnUiThreadSafely.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.CatalogState;
import app.api.RetryingUnauthorizedHandler;
import app.api.VtexApi;
import app.adapters.DefaultContextAdapter;
import app.contracts.ProductActions;
import app.contracts.ResponseCallback;
import app.contracts.TimedListener;
import app.service.ShoppingListService;
import app.store.StoreConfig;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.service.response.BaseResponse;
import com.dalnetia.vtex.views.CartCartelMessage;
import com.dalnetia.vtex.views.CustomAlertDialog;
import com.dalnetia.vtex.views.OptionsHeaderLayout;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListFragment extends BaseFragment implements ProductActions, TimedListener {

    /**
     * Shared failure handling for shopping-list service calls. When the retries after an
     * unauthorized reply run out, the user is signed out and sign-in is requested with "LISTS".
     * Errors become a toast posted to the UI thread. Each subclass implements onRetry by
     * re-sending its own request with itself as the callback.
     */
    private abstract class ShoppingListCallbackBase<T> extends RetryingUnauthorizedHandler<T> {

        ShoppingListCallbackBase(Context context) {
            super(context);
        }

        @Override
        protected void onRetryExhausted() {
            listener.signOut();
            listener.requestSignIn("LISTS");
        }

        @Override
        public void onError(String message) {
            ProductListFragment.this.showErrorAsync(message);
        }
    }

    private RelativeLayout progressView;
    private CartCartelMessage cartMessage;
    private LinearLayout buyLayout;
    private TextView totalPriceView;
    private TextView productsCountView;
    /**
     * Its id drives every service call, and its SKU ids and per-SKU quantities drive buying and
     * totals. It must be non-null by the time onViewCreated reads its name.
     */
    private ShoppingList shoppingList;
    private CustomAlertDialog deleteDialog;
    protected DefaultContextAdapter adapter;
    private OptionsHeaderLayout optionsLayout;
    /**
     * Final, so each load clears and refills this same instance, which the adapter, findSkuById
     * and updateTotalPrice all read.
     */
    private final List<Product> products = new ArrayList<>();

    /**
     * Takes the first SKU id of each selected product, so every selected product must have at
     * least one SKU. The id list goes into the callback, so the same ids are removed locally after
     * success and re-sent on retry.
     */
    private void deleteSelectedProducts() {
        this.showProgressAsync();
        this.deleteDialog.dismiss();
        List<String> deletedSkuIds = new ArrayList<>();
        for (Product product : ProductListFragment.this.adapter.getSelectedProducts()) {
            String deletedSkuId = product.getSku(0).getId();
            deletedSkuIds.add(deletedSkuId);
        }
        this.sendRemoveProducts(deletedSkuIds, new RemoveProductsCallback(this, getActivity(), deletedSkuIds));
    }

    /**
     * Passes the ids to the service's update call for the current list id. RemoveProductsCallback
     * calls this again from onRetry with itself.
     */
    private void sendRemoveProducts(List<String> deletedSkuids, ShoppingListCallbackBase<BaseResponse> callback) {
        Activity activity = getActivity();
        Integer listId = shoppingList.getId();
        ShoppingListService service = ShoppingListService.getInstance(activity);
        service.updateShoppingList(listId, deletedSkuids, callback);
    }

    /**
     * Leaves selection mode and shows the buy bar again, undoing what onProductsRefresh hid.
     * handlesBackPress also calls this.
     */
    @Override
    public void onTimerReset() {
        this.adapter.clearSelection();
        this.optionsLayout.toggleViews();
        this.buyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Removes duplicate SKU ids but keeps their first-seen order, so ["a","b","a"] is requested as
     * ["a","b"].
     */
    private void loadProducts() {
        List<String> skuIds = new ArrayList<>();
        for (String skuId : shoppingList.getSkusList()) {
            if (!skuIds.contains(skuId)) {
                skuIds.add(skuId);
            }
        }
        // With no SKUs no request is sent. Progress is hidden and the total is recomputed from
        // whatever products already holds.
        if (skuIds.isEmpty()) {
            this.hideProgressAsync();
            this.runOnUiThreadSafely(() -> this.updateTotalPrice());
        } else {
            VtexApi.fetchProductsBySkuIds(getActivity(), skuIds, new ResponseCallback<List<Product>>(){

                private void applyProducts() {
                    ProductListFragment.this.adapter.setProducts(ProductListFragment.this.products);
                    ProductListFragment.this.updateTotalPrice();
                    ProductListFragment.this.updateProductCount();
                    ProductListFragment.this.hideProgressAsync();
                }

                @Override
                public void onResponse(List<Product> response) {
                    // Copies each SKU's quantity from the list onto the first SKU of each fetched
                    // product, so updateTotalPrice uses list quantities.
                    for (Product product : response) {
                        Sku sku = product.getSku(0);
                        sku.setSelectedQuantity(shoppingList.getProductQuantity(sku.getId()));
                    }
                    // products changes on the callback's thread, but the adapter and labels are
                    // updated only from applyProducts on the UI thread.
                    ProductListFragment.this.products.clear();
                    ProductListFragment.this.products.addAll(response);
                    ProductListFragment.this.runOnUiThreadSafely(() -> this.applyProducts());
                }

                @Override
                public void onError(String message) {
                    ProductListFragment.this.showErrorAsync(ProductListFragment.this.getString(R.string.errorOccurred));
                }

                // An unauthorized reply here is shown as the generic error, with no retry or
                // sign-out, unlike the shopping-list callbacks.
                @Override
                public void onUnauthorized() {
                    this.onError(ProductListFragment.this.getString(R.string.errorOccurred));
                }
            });
        }
    }

    /**
     * The activity serves both as the callback's context and as the activity to send back on
     * error.
     */
    private void loadShoppingList() {
        Activity activity = getActivity();
        this.fetchShoppingList(new ShoppingListFetchCallback(this, activity, activity));
    }

    private void fetchShoppingList(ShoppingListCallbackBase<ShoppingList> callback) {
        Activity activity = getActivity();
        Integer listId = shoppingList.getId();
        ShoppingListService service = ShoppingListService.getInstance(activity);
        service.getShoppingList(listId, callback);
    }

    /**
     * Matches only the first SKU of each loaded product. It returns null when no product has that
     * id, for example a list SKU the product fetch did not return.
     */
    private Sku findSkuById(String skuId) {
        for (Product product : products) {
            Sku sku = product.getSku(0);
            if (sku.getId().equals(skuId)) {
                return sku;
            }
        }
        return null;
    }

    private void hideProgressAsync() {
        this.runOnUiThreadSafely(() -> this.hideProgress());
    }

    /**
     * Also stops the listener's own progress indicator, not just this fragment's overlay.
     */
    private void hideProgress() {
        this.progressView.setVisibility(View.GONE);
        this.listener.stopProgress();
    }

    private void onBuyClicked(View view) {
        ProductListFragment fragment = this;
        // Does nothing while the list is empty or the added-to-cart message is on screen, so a
        // second tap during the message adds nothing.
        if (fragment.adapter.getProducts().isEmpty() || fragment.cartMessage.isShown()) {
            return;
        }
        // In express mode a full cart shows the limit message and adds nothing.
        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
            fragment.showCartLimitMessage(false);
            return;
        }
        List<Sku> skus = new ArrayList<>();
        // Walks the list's raw SKU ids and skips ids with no loaded product. An id listed twice is
        // collected twice.
        for (String skuId : fragment.shoppingList.getSkusList()) {
            Sku sku = this.findSkuById(skuId);
            if (sku == null) {
                continue;
            }
            skus.add(sku);
        }
        // The cart may reject some SKUs by cart type, and only the SKUs it keeps are added.
        List<Sku> cartSkus = Cart.getInstance().filterByCartType(skus);
        boolean exceeds = false;
        boolean crossDelivery = false;
        for (Sku sku : cartSkus) {
            // The limit check runs before each SKU's quantity is added, so it reflects the cart as
            // it was before that add.
            exceeds |= Cart.getInstance().isSkuCartLimitExceeded(sku);
            // The amount added is the list's stored quantity, not any quantity selected in the
            // adapter.
            Cart.getInstance().addItemQuantity(sku, this.getActivity(), fragment.shoppingList.getProductQuantity(sku.getId()), true);
            crossDelivery |= sku.hasCrossDelivery();
        }
        if (!cartSkus.isEmpty()) {
            fragment.showAddedMessage(false);
        }
        // Example: with 5 SKUs of which 3 pass the filter, 3 are added, and both the added message
        // and the limit dialog are shown.
        if (cartSkus.size() != skus.size()) {
            fragment.showCartLimitDialog(false);
        }
        if (exceeds) {
            fragment.showCartLimitReachedToast();
        }
        if (crossDelivery) {
            AppUtils.showCrossDeliveryDialog(getActivity(), false, null);
        }
    }

    private void onDeleteClicked(View view) {
        this.deleteSelectedProducts();
    }

    private void showErrorToast(String errMsg) {
        this.hideProgressAsync();
        Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
    }

    private void showProgress() {
        this.progressView.setVisibility(View.VISIBLE);
    }

    /**
     * true selects products_added, used by onTimerTick for a selection. false selects list_added,
     * used by onBuyClicked for the whole list. It also refreshes the listener's totals.
     */
    private void showAddedMessage(boolean success) {
        listener.refreshTotalsAndHideBackArrow();
        int msg = success ? R.string.products_added : R.string.list_added;
        cartMessage.setText(msg);
        cartMessage.showMessage();
    }

    private void updateProductCount() {
        // The count comes from the adapter through the overridable getAdapterItemCount, not from
        // products.
        this.productsCountView.setText(this.getString(R.string.shopping_list_total_count, this.getAdapterItemCount()));
    }

    /**
     * Sums best price times selected quantity of each product's first SKU as a float. For example,
     * 1.50 × 2 plus 3.00 × 1 gives 6.00, formatted by the store component. It sets text, so it
     * must run on the UI thread.
     */
    private void updateTotalPrice() {
        float totalPrice = 0;
        for (Product product : products) {
            Sku sku = product.getSku(0);
            totalPrice += sku.getBestPrice() * sku.getSelectedQuantity();
        }
        totalPriceView.setText(StoreConfig.getComponent().formatPrice(totalPrice));
    }

    /**
     * Lets callbacks that may run off the UI thread show a toast and hide progress.
     */
    private void showErrorAsync(String errorMessage) {
        this.runOnUiThreadSafely(() -> this.showErrorToast(errorMessage));
    }

    private void showProgressAsync() {
        this.runOnUiThreadSafely(() -> this.showProgress());
    }

    public int getHeaderColorRes() {
        throw null;
    }

    @Override
    public boolean keepsBackStack() {
        return true;
    }

    /**
     * Back in selection mode exits selection and is consumed. Back is also consumed while the
     * progress overlay is visible, so the screen cannot be left mid-request.
     */
    @Override
    public boolean handlesBackPress() {
        boolean exitedSelectionMode = this.adapter.isSelectionMode();
        if (exitedSelectionMode) {
            this.onTimerReset();
        }
        return exitedSelectionMode || this.progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the buy bar and toggles the header options. onTimerReset and onFragmentPaused reverse
     * both.
     */
    @Override
    public void onProductsRefresh() {
        this.optionsLayout.toggleViews();
        this.buyLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTimerStart() {
        this.adapter.enableSelectionMode();
    }

    /**
     * With nothing selected no dialog appears. One selection gets the singular message and more
     * get the plural. Accepting leads to onDeleteClicked.
     */
    @Override
    public void onTimerStop() {
        int selectedCount = adapter.getSelectedProducts().size();
        if (selectedCount != 0) {
            int dialogMessageId = selectedCount == 1 ? R.string.delete_single_shopping_list_product_alert : R.string.delete_many_shopping_list_products_alert;
            deleteDialog.setDescription(dialogMessageId);
            deleteDialog.show();
        }
    }

    /**
     * Stores the product in the shared CatalogState before asking the listener to open it by id.
     */
    @Override
    public void onProductAdded(Product product) {
        CatalogState.getInstance().setProduct(product);
        listener.openProductById(product.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping_list_detail, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Serializes the list to JSON under "shoppingList", which onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = new Gson();
        String json = gson.toJson(this.shoppingList);
        outState.putString("shoppingList", json);
        super.onSaveInstanceState(outState);
    }

    protected int getAdapterItemCount() {
        return this.adapter.getItemCount();
    }

    /**
     * A user who is not logged in is sent back and asked to sign in, and no views are wired, so
     * the view fields stay null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!User.isLogged(this.getActivity())) {
            this.listener.goBack();
            this.listener.requestSignIn("LISTS");
            return;
        }
        // A restored list replaces any list given through setShoppingList.
        if (savedInstanceState != null && savedInstanceState.containsKey("shoppingList")) {
            Gson gson = new Gson();
            String json = savedInstanceState.getString("shoppingList");
            this.shoppingList = gson.fromJson(json, ShoppingList.class);
        }
        this.progressView = view.findViewById(R.id.progress);
        this.cartMessage = view.findViewById(R.id.shopping_list_detail_cartel_message);
        this.buyLayout = view.findViewById(R.id.shopping_list_detail_buy_layout);
        this.optionsLayout = view.findViewById(R.id.shopping_list_detail_options_layout);
        this.optionsLayout.setTitle(this.shoppingList.getName());
        this.optionsLayout.setListener(this);
        int headerColor = this.getResources().getColor(this.getHeaderColorRes());
        this.optionsLayout.setBackgroundColor(headerColor);
        RecyclerView recyclerView = view.findViewById(R.id.shopping_list_detail_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = new DefaultContextAdapter(view.getContext());
        this.adapter.setListener(this);
        recyclerView.setAdapter(this.adapter);
        this.totalPriceView = view.findViewById(R.id.shopping_list_detail_total_price);
        this.productsCountView = view.findViewById(R.id.shopping_list_detail_products_count);
        // The adapter is still empty here, so the count shows zero until products load.
        this.updateProductCount();
        view.findViewById(R.id.shopping_list_detail_buy_button).setOnClickListener(this::onBuyClicked);
        this.deleteDialog = new CustomAlertDialog(this.getActivity());
        this.deleteDialog.setAcceptButton(R.string.delete, this::onDeleteClicked);
        this.deleteDialog.setCancelText(R.string.cancel);
        // Loading starts only after every view and the adapter exist, because its callbacks update
        // them.
        this.loadShoppingList();
    }

    /**
     * Must be called before the view is created when there is no saved state to restore.
     */
    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    /**
     * Same reset as onTimerReset, but it toggles the header before clearing the selection.
     */
    @Override
    public void onFragmentPaused() {
        this.optionsLayout.toggleViews();
        this.adapter.clearSelection();
        this.buyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the selected products to the cart. Like onBuyClicked, it does nothing during the added
     * message or when the express cart is full.
     */
    @Override
    public void onTimerTick() {
        if (this.adapter.getSelectedProducts().isEmpty() || this.cartMessage.isShown()) {
            return;
        }
        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
            this.showCartLimitMessage(false);
            return;
        }
        // The cart keeps only compatible SKUs of the selected products. A shorter result later
        // triggers the limit dialog.
        List<Sku> skuList = Cart.getInstance().filterCompatibleSkuList(this.adapter.getSelectedProducts());
        // Sum the selected quantities of entries sharing the same SKU
        HashMap<String, Integer> skusFiltered = new HashMap<>();
        // Example: two selected entries for SKU "x" with quantities 2 and 3 leave "x" mapped to 5,
        // so the cart gets one add of 5.
        for (Sku sku : skuList) {
            Integer quantity = sku.getSelectedQuantity();
            if (skusFiltered.containsKey(sku.getId())) {
                quantity = quantity + skusFiltered.get(sku.getId());
            }
            skusFiltered.put(sku.getId(), quantity);
        }
        boolean exceeds = false;
        boolean crossDelivery = false;
        Cart instance = Cart.getInstance();
        Activity activity = this.getActivity();
        for (Map.Entry<String, Integer> entry : skusFiltered.entrySet()) {
            // The SKU is looked up again in products, but the quantity added is the summed map
            // value.
            Sku sku = this.findSkuById(entry.getKey());
            exceeds |= Cart.getInstance().isSkuCartLimitExceeded(sku);
            instance.addItemQuantity(sku, activity, entry.getValue(), true);
            crossDelivery |= sku != null && sku.hasCrossDelivery();
        }
        // true here makes showAddedMessage use the products_added text.
        if (!skuList.isEmpty()) {
            this.showAddedMessage(true);
        }
        // Compares against the selection size, so any SKU the cart filtered out shows the limit
        // dialog.
        if (skuList.size() != this.adapter.getSelectedProducts().size()) {
            this.showCartLimitDialog(false);
        }
        if (exceeds) {
            this.showCartLimitReachedToast();
        }
        if (crossDelivery) {
            AppUtils.showCrossDeliveryDialog(this.getActivity(), false, null);
        }
    }

    /**
     * Merges the fetched SKUs into the existing list object, keeping its id and name, and then
     * loads products. On error it shows the message and presses back on the activity.
     */
    private class ShoppingListFetchCallback extends ShoppingListCallbackBase<ShoppingList> {
        private final ProductListFragment owner;
        private final Activity activity;

        ShoppingListFetchCallback(ProductListFragment owner, Context context, Activity activity) {
            super(context);
            this.owner = owner;
            this.activity = activity;
        }

        @Override
        protected void onRetry() {
            // Re-sends the fetch for the same list id with this same callback.
            owner.fetchShoppingList(this);
        }

        @Override
        public void onResponse(ShoppingList response) {
            owner.shoppingList.setSkus(response);
            owner.loadProducts();
        }

        @Override
        public void onError(String message) {
            owner.showErrorAsync(message);
            activity.onBackPressed();
        }
    }

    /**
     * Holds the removed ids for local cleanup after success and for re-sending on retry.
     */
    private class RemoveProductsCallback extends ShoppingListCallbackBase<BaseResponse> {
        private final ProductListFragment owner;
        private final List<String> deletedSkuIds;
        RemoveProductsCallback(ProductListFragment owner, Context context, List<String> skuids) {
            super(context);
            this.deletedSkuIds = skuids;
            this.owner = owner;
        }

        /**
         * Runs on the UI thread. It removes the adapter's current selection and recomputes price
         * and count.
         */
        private void refreshAfterRemoval() {
            owner.adapter.removeSelectedProducts();
            owner.updateTotalPrice();
            owner.updateProductCount();
        }

        @Override
        protected void onRetry() {
            owner.sendRemoveProducts(this.deletedSkuIds, this);
        }
        @Override
        public void onResponse(BaseResponse response) {
            owner.shoppingList.deleteProducts(this.deletedSkuIds);
            owner.runOnUiThreadSafely(() -> this.refreshAfterRemoval());
            owner.hideProgressAsync();
        }
    }

}
