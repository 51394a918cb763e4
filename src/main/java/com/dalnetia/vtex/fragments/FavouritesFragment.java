/*
 * Shows the user's favourite products in a paged grid and lets them change cart quantities or add
 * them all to the cart. Favourite product ids are stored as a JSON array string in a private
 * SharedPreferences file. When the search filter is on and a store is restored, the key gets that
 * store's id as a suffix. Static methods let other code read and edit that list. onViewCreated
 * binds the views and calls setupGrid, which loads the ids and builds the adapter over a shared
 * products list. loadProductPage then fetches products by id, 45 per page, and appends them to
 * that list, while resetState swaps in a new list and onDestroyView nulls everything so late
 * search responses are dropped.
 */
package com.dalnetia.vtex.fragments;

import app.adapters.FavouritesAdapter;
import app.api.AppUtils;
import app.api.CatalogState;
import app.api.EndlessScrollListener;
import app.api.Log;
import app.api.VtexApi;
import app.contracts.ProductPricing;
import app.contracts.ResponseCallback;
import app.service.PromotionService;
import app.store.StoreConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ProductSearchParameters;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.views.ExpandableHeightGridView;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.config.FeatureFlags;

public class FavouritesFragment extends BaseFragment{

    /**
     * Used both to slice favouriteIds and as the search limit, so page 2 covers ids 45 to 89.
     */
    private static final int PRODUCTS_PER_PAGE = 45;

    private ExpandableHeightGridView productGrid;

    private FavouritesAdapter adapter;

    /**
     * The order of ids decides which page each product is requested on.
     */
    private ArrayList<String> favouriteIds;

    /**
     * The adapter and the click handlers index into this list by grid position. It is replaced
     * rather than cleared, so callbacks can spot a stale request by comparing list identity.
     */
    private ArrayList<Product> products;

    private View noResultsView;

    private LinearLayout addAllWrapper;

    /**
     * True only between the end of onViewCreated and onDestroyView. Search callbacks check it
     * before touching views.
     */
    private boolean viewCreated = false;

    /**
     * Does nothing but show the limit message if the express-mode cart limit is already reached.
     * Otherwise it adds every SKU that filterCompatibleSkuList returns for the loaded products.
     */
    private void addAllToCart() {
        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded())
            showCartLimitMessage(false);
        else {
            List<Sku> filteredSkuList = Cart.getInstance().filterCompatibleSkuList(products);
            int len = filteredSkuList.size();
            boolean cannotAdd = false;
            boolean hasCrossDelivery = false;
            for(int i = 0; i < len; i++) {
                Sku sku = filteredSkuList.get(i);
                // Only the last SKU passes true as the third argument. The returned quantity can
                // be lower than the one selected.
                final int quantity = Cart.getInstance().addItem(sku, getActivity(), i == len - 1, true);
                // Any shortfall shows a single toast after the loop.
                cannotAdd |= quantity < sku.getSelectedQuantity();
                sku.setSelectedQuantity(quantity);
                hasCrossDelivery |= sku.hasCrossDelivery();
            }
            // The grid and totals are refreshed only when at least one SKU was added.
            if (filteredSkuList.size() > 0) {
                adapter.notifyDataSetChanged();
                listener.refreshTotalsAndHideBackArrow();
            }
            // A size mismatch means some products were filtered out, so the limit dialog is shown.
            if (filteredSkuList.size() != products.size())
                showCartLimitDialog(false);
            if (cannotAdd)
                showCartLimitReachedToast();
            if (hasCrossDelivery)
                AppUtils.showCrossDeliveryDialog(getActivity(), false, null);
        }

    }

    /**
     * Reads and parses the whole stored list on every call.
     */
    public static boolean isFavourite(Context context, String productId) {
        return loadFavourites(context).contains(productId);
    }

    /**
     * Builds an fq filter of the form productId:a,productId:b for the ids on a 1-based page and
     * starts an async search. It returns false without a request when the page holds no ids. For
     * example, with 50 ids page 2 covers indexes 45 to 49, while page 3 starts at 90, beyond
     * lastIndex 50, so it returns false.
     */
    private boolean loadProductPage(int pageIndex) {
        Map<String, String> queryParameters = new HashMap<>();
        StringBuilder fields = new StringBuilder();
        int firstIndex = (pageIndex - 1) * PRODUCTS_PER_PAGE;
        int lastIndex = Math.min(pageIndex * PRODUCTS_PER_PAGE, favouriteIds.size());
        int productCount = 0;
        for (int i = firstIndex; i < lastIndex; i++, productCount++) {
            if (productCount > 0)
                fields.append(",");
            fields.append("productId:").append(favouriteIds.get(i));
        }

        if (productCount == 0)
            return false;

        queryParameters.put("fq", fields.toString());

        if (listener != null)
            listener.startProgress();

        // Captured so the callbacks can tell whether resetState or onDestroyView has since
        // replaced or nulled the list.
        final ArrayList<Product> requestedFor = products;
        VtexApi.searchProducts(getActivity(),
                new ProductSearchParameters.Builder()
                .setQueryParameters(queryParameters)
                .setLimit(PRODUCTS_PER_PAGE)
                .build(),
                new ResponseCallback<ProductSearchResults>() {

            @Override
            public void onResponse(ProductSearchResults response) {
                // The response can arrive after the activity finishes, after onDestroyView has
                // nulled products or after resetState has replaced them. The viewCreated and list
                // checks drop late responses.
                final Activity activity = FavouritesFragment.this.getActivity();
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        if (viewCreated && requestedFor == products) {
                            // Pages are appended. resetState starts a new list before reloading
                            // page 1.
                            products.addAll(response.getProducts());
                            runOnUiThreadSafely(() -> updateUi());
                        }
                    }
                }
            }

            // Chooses between the empty view and the grid by whether products is empty, stops
            // progress and hands the list to the adapter.
            private void updateUi() {
                if (products.isEmpty()) {
                    AppUtils.showView(noResultsView);
                    addAllWrapper.setVisibility(View.GONE);
                    productGrid.setVisibility(View.GONE);
                } else {
                    noResultsView.setVisibility(View.GONE);
                    productGrid.setVisibility(View.VISIBLE);
                    AppUtils.showView(addAllWrapper);
                }

                if (listener != null)
                    listener.stopProgress();

                adapter.setItems(products);
                productGrid.invalidate();
            }

            @Override
            public void onError(String exception) {
                // The check runs inside the UI-thread task, so it still holds if the view is
                // destroyed before the task runs. The UI is updated even on error so that progress
                // stops.
                runOnUiThreadSafely(() -> {
                    if (viewCreated && requestedFor == products) updateUi();
                });
            }

            @Override
            public void onUnauthorized() {
                if (listener != null) {
                    listener.signOutIfSessionExpired();
                }
            }

        });

        return true;
    }

    private void onAddAllClick(View v) {
        addAllToCart();
    }

    /**
     * The row index comes from the view's TAG_ADAPTER_ITEM tag, not from the position argument.
     */
    private void onProductClick(AdapterView parent, View view, int position, long id) {
        if (adapter.isClickIgnored(view))
            return;

        final int i = (int) view.getTag(R.id.TAG_ADAPTER_ITEM);

        Product product = products.get(i);

        CatalogState.getInstance().setProduct(product);
        listener.openProductById(product.getId());
    }

    /**
     * ArrayList.remove drops only the first matching id. The list is saved even when the id was
     * absent.
     */
    public static void removeFavourite(Context context, String productId) {
        ArrayList<String> favourites = loadFavourites(context);
        favourites.remove(productId);
        saveFavourites(context, AppUtils.toJsonArray(favourites));
    }

    /**
     * Writes an empty array under the current key only, which is store-specific when the filter is
     * on.
     */
    public static void clearFavourites(Context context) {
        saveFavourites(context, new JSONArray());
    }

    @SuppressLint("ApplySharedPref")
    private static ArrayList<String> loadFavourites(Context context) {
        SharedPreferences settings = context.getSharedPreferences("favourites", 0); // 0 - for private mode
        JSONArray favouritesJson = new JSONArray();
        ArrayList<String> favourites = new ArrayList<>();
        JSONArray json;
        String prefKey = "favourites";
        try {
            if (StoreConfig.getComponent().isSearchFilter()) {
                // separate favourites list per store
                Store st = Store.restore(context);
                if (st != null) {
                    prefKey += "_" + st.getId();
                    if (!settings.contains(prefKey) && settings.contains("favourites")) {
                        // first time for this store => migration
                        settings.edit().putString(prefKey, settings.getString("favourites", "")).remove("favourites").commit();
                    }
                }
            }

            // A missing key yields an empty string, which the JSONArray constructor rejects with a
            // JSONException. The catch below then returns an empty list.
            json = new JSONArray(settings.getString(prefKey, ""));

            if (json.length() == 0) {
                return favourites;
            }
            favouritesJson = json;
            for (int i = 0; i < favouritesJson.length(); i++) {
                favourites.add(favouritesJson.getString(i));
            }
            Log.logMain("Json Size: " + favourites.size());
        } catch (JSONException e) {}
        return favourites;
    }

    /**
     * Appends without checking whether the id is already stored.
     */
    public static void addFavourite(Context context, String productId) {
        ArrayList<String> favourites = loadFavourites(context);
        JSONArray json = AppUtils.toJsonArray(favourites);
        json.put(productId);
        saveFavourites(context, json);
    }

    /**
     * Derives the key the same way as loadFavourites, without the migration step, so that reads
     * and writes use the same key.
     */
    private static void saveFavourites(Context context, JSONArray json) {
        SharedPreferences settings = context.getSharedPreferences("favourites", 0); // 0 - for private mode
        SharedPreferences.Editor editor = settings.edit();
        String prefKey = "favourites";
        if (StoreConfig.getComponent().isSearchFilter()) {
            Store st = Store.restore(context);
            if (st != null)
                prefKey += "_" + st.getId();
        }
        editor.putString(prefKey, json.toString());
        editor.commit();
        editor.apply();
    }

    /**
     * Must run after noResultsView and addAllWrapper are bound, because updateVisibility uses
     * them.
     */
    private void setupGrid() {
        favouriteIds = loadFavourites(getActivity());
        products = new ArrayList<>();

        productGrid = getView().findViewById(R.id.productGrid);

        updateVisibility();

        adapter = new FavouritesAdapter(getActivity(), products, listener, new ProductPricing() {

            @Override
            public void onProductClicked(Product product) {
                CatalogState.getInstance().setProduct(product);
                listener.openProductById(product.getId());
            }

            // Returns the quantity to display. This is the cart's quantity if the SKU is already
            // in the cart, otherwise the SKU's selected quantity. It is unchanged when a limit
            // blocks the add, and 0 with a dialog when the SKU is incompatible.
            @Override
            public int addOneAt(int i) {
                Product product = products.get(i);
                Sku sku = product.getMainSku();
                int selQuantity;
                boolean compatible = Cart.getInstance().isCompatible(sku);
                if (compatible) {
                    Sku cartSku = Cart.getInstance().getById(sku.getId());
                    selQuantity = cartSku != null ? cartSku.getSelectedQuantity() : sku.getSelectedQuantity();
                    if (Cart.getInstance().isSkuCartLimitExceeded(sku, 1))
                        showCartLimitReachedToast();
                    else if (Cart.getInstance().isExpressModeCartLimitExceeded(sku, 1)) {
                        showCartLimitMessage(false);
                    }
                    else {
                        selQuantity = Cart.getInstance().increaseItemQuantity(sku);
                        listener.refreshTotalsAndHideBackArrow();
                    }
                } else {
                    showCartLimitDialog(true);
                    selQuantity = 0;
                }

                return selQuantity;
            }

            @Override
            public int subtractOneAt(int i) {
                Product product = products.get(i);
                Sku sku = product.getMainSku();

                // The cart's resulting quantity is returned for the grid to show.
                int quantity = Cart.getInstance().decreaseItemQuantity(sku, getActivity());
                listener.refreshTotalsAndHideBackArrow();
                return quantity;
            }

            // The SKU-based variants return 0 and leave the cart unchanged.
            @Override
            public int subtractOne(Sku sku) {
                return 0;
            }

            @Override
            public int addOne(Sku sku) {
                return 0;
            }
        });

        adapter.setSource("FAVOURITES");

        productGrid.setAdapter(adapter);
        productGrid.setExpanded(true);

        productGrid.setOnItemClickListener(this::onProductClick);

        productGrid.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                return loadProductPage(page);
            }

        });

    }

    /**
     * Decides by favouriteIds rather than products, so the grid shows before products arrive.
     * updateUi later corrects this based on what actually loaded.
     */
    private void updateVisibility() {
        if (favouriteIds == null || favouriteIds.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
            productGrid.setVisibility(View.GONE);
            addAllWrapper.setVisibility(View.GONE);
        } else {
            noResultsView.setVisibility(View.GONE);
            productGrid.setVisibility(View.VISIBLE);
            addAllWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentHidden() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads on pause only when notifications are enabled.
     */
    @Override
    public void onFragmentPaused() {
        if (StoreConfig.getComponent().isNotifyEnabled())
            resetState();
    }

    /**
     * Does nothing before setupGrid or after onDestroyView, because the adapter is null then. The
     * new list makes responses for the old list fail the identity check.
     */
    @Override
    public void resetState() {
        if (adapter == null)
            return;
        products = new ArrayList<>();
        favouriteIds = loadFavourites(getActivity());
        adapter.setItems(products);
        updateVisibility();
        loadProductPage(1);
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
            R.layout.fragment_favourites, container, false);
    }

    @Override
    public void onDestroyView() {
        if (productGrid != null) {
            productGrid.setAdapter(null);
        }
        productGrid = null;
        adapter = null;
        noResultsView = null;
        addAllWrapper = null;
        products = null;
        favouriteIds = null;
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (FeatureFlags.refreshOnResume) {
            if (!PromotionService.getInstance(getActivity()).isExpired())
                resetState();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backHandler.addScrollListener(view.findViewById(R.id.searchWrapper));

        listener.onFragmentStarted("FAVOURITES");

        // The breadcrumb is HTML: a fixed grey HOME prefix followed by the upper-cased title in
        // the breadcrumbOn colour.
        String breadcrumb = "<font color='#636363'>HOME / </font><font color='"+AppUtils.getColorHex(getActivity(), R.color.breadcrumbOn)+"'>" + getResources().getString(R.string.breadcrumbFavourites).toUpperCase() + "</font>";
        ((TextView)view.findViewById(R.id.breadcrumText)).setText(Html.fromHtml(breadcrumb), TextView.BufferType.SPANNABLE);

        noResultsView = view.findViewById(R.id.noResults);
        addAllWrapper = view.findViewById(R.id.addAllWrapper);
        view.findViewById(R.id.addAll).setOnClickListener(this::onAddAllClick);

        setupGrid();
        viewCreated = true;

        loadProductPage(1);
    }
}
