/*
 * Keeps the app's single shopping cart in memory as an insertion-ordered map from SKU id to Sku,
 * saves it as a JSON array in SharedPreferences, and rebuilds or reprices it with batched product
 * searches. The public add, increase, decrease and subtract methods all go through the private
 * addItem, which applies per-SKU cart limits, the express-mode unit cap and cart-type tracking.
 * The callers then call save, except addItem when saveCart is false. restore reads saved entries
 * back and refresh updates the prices and stock of present items; both count down a latch once per
 * search batch and answer their callback from a background thread. getUrl and simulateCart turn
 * the current items into a checkout URL or a simulation request.
 */
package com.dalnetia.vtex.models;

import app.api.AppPreferences;
import app.api.AppUtils;
import app.api.CampaignResolver;
import app.api.CartTypeManager;
import app.api.HttpClient;
import app.api.Log;
import app.api.VtexApi;
import app.contracts.ActionResponseCallback;
import app.contracts.ArgRunner;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import com.dalnetia.vtex.CustomApplication;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FeatureFlags;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

public class Cart {
    private static final String TAG = "Cart";
    private static final String PREFS_NAME = "cart";
    private static final String PREFS_KEY_SKU = "sku";
    private static final String PREFS_KEY_QUANTITY = "quantity";
    private static final String PREFS_KEY_SELLER = "seller";
    private static final String DEFAULT_SELLER_ID = "1";
    private static final String MIN_CART_VALUE_URL = "https://front.platform.example/api/2/cart/minvalue";
    private static final String CART_SIMULATION_URL = "https://front.platform.example/api/2/cart/simulate";
    private static final String MASTER_DATA_MIN_CART_VALUE_URL = "MV/search?_fields=minToBuy,sellerName";
    private static final String MASTER_DATA_MIN_FREE_SHIPPING_VALUE_URL = "MV/search?_fields=minValue,sellerName";

    /**
     * Created once when the class loads and returned by getInstance, so every caller shares the
     * same items, totals and cart type.
     */
    private static final Cart instance = new Cart();

    /**
     * total and totalItems are written only through their setters and reset to 0 by emptyCart;
     * nothing in this class derives them from items.
     */
    private double total = 0;
    private int totalItems = 0;
    /**
     * Keyed by SKU id. The insertion order is what getItemByPosition indexes, and it is the order
     * in which getUrl, save and simulateCart emit entries.
     */
    private LinkedHashMap<String, Sku> items = new LinkedHashMap<>();
    /**
     * Taken from StoreConfig when the singleton is built; getUrl and simulateCart read it through
     * getStore, and setStore may replace it.
     */
    private Store store = StoreConfig.getComponent().getStore();
    /**
     * Cart type of the current items, null while nothing has set it. addItem may replace it when a
     * new entry is added, refreshType recomputes it after removals, and emptyCart clears it.
     */
    private CartType cartType;

    public static Cart getInstance() {
        return instance;
    }

    /**
     * Has an empty body, so the ArgRunner callback is never invoked.
     */
    @Deprecated
    public void refresh(Context context, final ArgRunner callback) {
    }

    /**
     * Reprices the items already in the cart. Their ids are searched in pages of 24, and each
     * returned SKU that is in the cart gets the new best price, list price and stock. Any id that
     * no response mentions is set to stock 0. The callback runs on a new background thread once
     * every batch has answered: onUnauthorized if any batch reported it, onResponse(null)
     * otherwise.
     */
    public void refresh(final Context context, final ResponseCallback<Void> callback) {
        int perPage = 24;
        // One latch count per search request. Example: 50 items give ceil(50/24) = 3, matching the
        // requests sent after items 24, 48 and 50. With an empty cart the count is 0, no request
        // is sent, and the waiting thread proceeds at once.
        int totalPages = (int) Math.ceil(((float) items.size())/perPage);
        final CountDownLatch latch = new CountDownLatch(totalPages);
        Log.logMain("Total Requests: " + totalPages + " " + latch.getCount());

        // Clone items list
        LinkedHashMap<String, Sku> items2 = (LinkedHashMap<String, Sku>) items.clone();

        // ids is the key set of the cloned map, so removing from it shrinks only the clone.
        // Whatever remains after all batches are the items that no search returned.
        final Set<String> ids = items2.keySet();
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        final List<Boolean> unauthorizedErrors = Collections.synchronizedList(new ArrayList<>());
        // Shared by all batches and possibly called concurrently, which is why errors and
        // unauthorizedErrors are synchronized lists. Each path counts the latch down exactly once.
        final ResponseCallback<ProductSearchResults> resultsCallback = new ResponseCallback<ProductSearchResults>() {
            @Override
            public void onResponse(ProductSearchResults results) {
                if (results.hasErrors()) {
                    errors.add(results.getMessage());
                } else {
                    ArrayList<Product> products = results.getProducts();
                    for (int i = 0; i < products.size(); i++) {
                        ArrayList<Sku> skus = products.get(i).getSkus();
                        for (int j = 0; j < skus.size(); j++) {
                            Sku sku = skus.get(j);
                            // Matches against the live items map, so only SKUs still in the cart
                            // are updated; other SKUs of the same product are ignored.
                            Sku stored = items.get(sku.getId());
                            if (stored != null) {
                                stored.setBestPrice(sku);
                                stored.setListPrice(sku);
                                stored.setStock(sku.getStock());
                                ids.remove(stored.getId());
                            }
                        }
                    }
                }
                // Counted down only after the whole response is applied, so the waiting thread
                // sees all updates from this batch.
                latch.countDown();
            }

            @Override
            public void onError(String message) {
                errors.add(message);
                latch.countDown();
            }

            @Override
            public void onUnauthorized() {
                unauthorizedErrors.add(true);
                latch.countDown();
            }
        };

        HashMap<String, String> params = new HashMap<>();

        StringBuilder querySB = new StringBuilder();

        int count = 0;
        for(Map.Entry<String, Sku> cartItem
                : items.entrySet()) {
            String sku = cartItem.getKey();

            if(querySB.length() > 0) {
                querySB.append(",");
            }
            querySB.append("skuId:");
            querySB.append(sku);

            // A request is sent for every 24th item and for the last item, so the number of
            // requests matches the latch count. The query and params are then cleared so the next
            // batch starts empty.
            if((count + 1) % perPage == 0
                    || count == items.size()-1) {
                params.put("fq", querySB.toString());

                Log.logMain("Performing request: " + count + " " + params.size());

                VtexApi.searchProducts(
                        context,
                        new ProductSearchParameters.Builder()
                                .setQueryParameters(params)
                                .setPage(1)
                                .setLimit(perPage).build(),
                        resultsCallback);

                querySB.delete(0, querySB.length());
                params.clear();
            }

            count++;
        }

        // latch.await blocks until every batch has answered, so the wait runs on its own thread.
        // As a result the callback is invoked from this thread, not from the caller's.
        new Thread(() -> {
            try {
                // Wait for responses
                latch.await();

                // Set Out of Stock
                for (String id : ids) {
                    // The item may have been removed from the cart while the searches ran, hence
                    // the null check.
                    Sku sku = items.get(id);
                    if (sku != null) {
                        sku.setStock(0);
                    }
                }

                Log.logMain("Ids Size: " + ids.size());
                Log.logMain("Items Size: " + items.size());

                // Log Errors
                for (String error : errors) {
                    Log.logDebug(TAG, "An error occurred when retrieving products: " + error);
                }

            } catch (InterruptedException e) {
                Log.logDebugWithThrowable(TAG,"An exception was thrown in method 'restore'.",e);
            }

            // Reached even when the wait was interrupted. In that case the out-of-stock marking is
            // skipped, but the callback still answers.
            if (unauthorizedErrors.isEmpty()) {
                callback.onResponse(null);
            } else {
                Log.logDebug(TAG, "An authorization error occurred when retrieving products.");
                callback.onUnauthorized();
            }

        }).start();
    }

    public int addItem(Sku sku, Activity activity) {
        return addItem(sku, activity, true);
    }

    public int addItem(Sku sku, Activity activity, boolean saveCart) {
        return addItem(sku, activity, saveCart, false);
    }

    /**
     * For an existing entry, uses the rule that only raises the quantity up to the SKU's selected
     * quantity. It optionally saves, then reports the add to the application's client even when
     * nothing was added and the returned quantity is 0.
     */
    public int addItem(Sku sku, Activity activity, boolean saveCart, boolean ignoreExpressLimit) {
        int quantity = addItem(sku, false, false, ignoreExpressLimit);

        if (saveCart) {
            save(activity);
        }

        ((CustomApplication)activity.getApplication()).getClient().onAddToCart(sku.getId(), sku.getName());
        return quantity;
    }

    public int addItemQuantity(Sku sku, Context context) {
        return addItemQuantity(sku, context, false);
    }

    public int addItemQuantity(Sku sku, Context context, boolean ignoreExpressLimit) {
        // A null SKU yields 0 without touching the cart or the preferences.
        if (sku == null) {
            return 0;
        }
        return addItemQuantity(sku, context, sku.getSelectedQuantity(), ignoreExpressLimit);
    }

    public int addItemQuantity(Sku sku, Context context, int quantity) {
        return addItemQuantity(sku, context, quantity, false);
    }

    /**
     * Adds quantity to the cart's count for this SKU through addItem's setQuantity mode (negative
     * values subtract), then always saves. Example: an item at 3 with quantity -1 becomes 2; an
     * item at 1 with quantity -1 becomes 0 and is removed.
     */
    public int addItemQuantity(Sku sku, Context context, int quantity, boolean ignoreExpressLimit) {
        if (sku == null) {
            return 0;
        }

        // Works on a copy so the caller's Sku keeps its own selected quantity; a new cart entry is
        // built from this copy.
        Sku skuToAdd = new Sku(sku);
        skuToAdd.setSelectedQuantity(quantity);

        int newQuantity = addItem(skuToAdd, false, true, ignoreExpressLimit);

        // A zero result with stock means the count fell to zero, so the entry is dropped. The
        // stock check keeps an out-of-stock SKU, which addItem rejects with 0, from being removed.
        if (newQuantity == 0 && skuToAdd.hasStock()) {
            removeItem(sku.getId());
        }

        save(context);
        return newQuantity;
    }

    /**
     * For an SKU already in the cart, adds one unit only when neither the SKU cart limit nor the
     * express cap would be passed. A new SKU is added with its selected quantity, or 1 if that is
     * zero. Then it saves with the application context and reports the add.
     */
    public int increaseItemQuantity(Sku sku) {
        Context context = CustomApplication.getInstance().getApplicationContext();

        int newQuantity = addItem(sku, true, false, false);

        save(context);

        CustomApplication.getInstance().getClient().onAddToCart(sku.getId(), sku.getName());
        return newQuantity;
    }

    public int decreaseItemQuantity(Sku sku, Context context) {
        // Delegates with -1, so the entry is removed when its count reaches zero.
        return addItemQuantity(sku, context, -1);
    }

    public int subtractItemQuantity(Sku sku, Context context) {
        // When given the cart's own stored Sku, this brings the count to zero and the entry is
        // removed.
        return addItemQuantity(sku, context, -sku.getSelectedQuantity());
    }

    /**
     * Core insert or update. It returns the entry's resulting quantity, or 0 when nothing was
     * added. For an existing entry the flags choose the mode: isIncreasing adds one; setQuantity
     * adds the SKU's selected quantity as a delta; otherwise the count is raised to that quantity
     * but never lowered. The cart limit, and the express cap unless ignoreExpressLimit is set,
     * clamp positive additions.
     */
    private int addItem(Sku skuToAdd, boolean isIncreasing, boolean setQuantity, boolean ignoreExpressLimit) {
        if (!skuToAdd.hasStock()) return 0;

        String skuId = skuToAdd.getId();

        Sku existingSkuToUpdate = items.get(skuId);

        if (existingSkuToUpdate == null) {
            // A new entry is refused outright once the express unit total has reached the cap.
            if (!ignoreExpressLimit && getInstance().isExpressModeCartLimitReachedOrExceeded()) {
                return 0;
            }

            // Only a new entry can change the cart type here; updates to existing entries leave it
            // as it is.
            if (FeatureFlags.CART_TYPES_ENABLED) {
                CartType skuCartType = CartTypeManager.getInstance().resolveCartType(skuToAdd, false);
                if (this.cartType == null || this.cartType.isReplacedBy(skuCartType)) {
                    this.cartType = skuCartType;
                }
            }

            // A selected quantity of zero means one unit. This writes to skuToAdd itself, which
            // may be the caller's own object.
            if (skuToAdd.getSelectedQuantity() == 0) {
                skuToAdd.setSelectedQuantity(1);
            }
            Sku newItem = new Sku(skuToAdd);
            // Clamps to getCartLimit when the limit is active and exceeded. Example: a limit of 5
            // and a request of 8 give 5.
            if (isSkuCartLimitExceeded(skuToAdd)) {
                newItem.setSelectedQuantity(skuToAdd.getCartLimit());
            }
            // Clamps to the units left under the express cap. Example: a cap (getMinQuantity) of
            // 10 with 8 units already in the cart gives 2. For a weighted SKU, those units are
            // converted back to a quantity by getQuantityFromExpressModeUnits.
            if (!ignoreExpressLimit && isExpressModeCartLimitExceeded(newItem)) {
                int newQuantity = StoreConfig.getComponent().getMinQuantity()
                        -  getTotalQuantityForExpressMode();
                newItem.setSelectedQuantity(skuToAdd.hasWeight()
                        ? newItem.getQuantityFromExpressModeUnits(newQuantity)
                        : newQuantity);
            }
            items.put(skuId, newItem);
            return newItem.getSelectedQuantity();
        } else {
            if (isIncreasing) {
                if (!isSkuCartLimitExceeded(skuToAdd, 1) &&
                        (!isExpressModeCartLimitExceeded(skuToAdd, 1) || ignoreExpressLimit)) {
                    existingSkuToUpdate.increaseSelectedQuantity();
                }
            } else if (setQuantity) {
                // Only positive deltas are clamped; negative ones pass straight through. Example:
                // limit 6, existing 4 and delta 5 give a delta of 6 - 4 = 2.
                int quantityToAdd = skuToAdd.getSelectedQuantity();
                if (quantityToAdd > 0 && isSkuCartLimitExceeded(skuToAdd, quantityToAdd)) {
                    quantityToAdd = skuToAdd.getCartLimit()
                            - existingSkuToUpdate.getSelectedQuantity();
                }
                // The express clamp replaces the delta with the cap minus the current unit total.
                // For a weighted SKU, that number is converted back from express units.
                if (quantityToAdd > 0 && !ignoreExpressLimit
                        && isExpressModeCartLimitExceeded(skuToAdd, quantityToAdd)) {
                    quantityToAdd = StoreConfig.getComponent().getMinQuantity()
                            - getTotalQuantityForExpressMode();
                    if (skuToAdd.hasWeight()) {
                        quantityToAdd = existingSkuToUpdate.getQuantityFromExpressModeUnits(quantityToAdd);
                    }
                }
                existingSkuToUpdate.addSelectedQuantity(quantityToAdd);
            } else {
                // Never lowers the count: a target at or below the current count leaves the entry
                // unchanged. Example: existing 2 and target 5 add 3, subject to the same clamps as
                // above.
                if (existingSkuToUpdate.getSelectedQuantity() < skuToAdd.getSelectedQuantity()) {
                    int quantityToAdd = skuToAdd.getSelectedQuantity()
                            - existingSkuToUpdate.getSelectedQuantity();
                    if (isSkuCartLimitExceeded(skuToAdd, quantityToAdd)) {
                        quantityToAdd = skuToAdd.getCartLimit()
                                - existingSkuToUpdate.getSelectedQuantity();
                    }
                    if (!ignoreExpressLimit && isExpressModeCartLimitExceeded(skuToAdd, quantityToAdd)) {
                        quantityToAdd = StoreConfig.getComponent().getMinQuantity()
                                - getTotalQuantityForExpressMode();
                        if (skuToAdd.hasWeight()) {
                            quantityToAdd = existingSkuToUpdate.getQuantityFromExpressModeUnits(quantityToAdd);
                        }
                    }
                    existingSkuToUpdate.addSelectedQuantity(quantityToAdd);
                }
            }
            return existingSkuToUpdate.getSelectedQuantity();
        }
    }

    /**
     * Rebuilds the cart from the saved JSON only when the cart is empty or forceRefresh is set;
     * otherwise it answers false at once. Saved entries are searched in batches of 24, and each
     * found SKU is added with its saved quantity, bypassing the express cap. The callback fires
     * from a background thread after all batches, or onUnauthorized is called instead. If the
     * saved data can't be parsed as expected, it answers true synchronously.
     */
    public void restore(Context context, boolean forceRefresh, final ResponseCallback<Boolean> callback) {
        if(!items.isEmpty() && !forceRefresh) {
            callback.onResponse(false);
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            JSONArray itemsFromPreferences = new JSONArray(sp.getString(PREFS_NAME, ""));

            if(itemsFromPreferences.length() == 0) {
                callback.onResponse(false);
                return;
            }

            int perPage = 24;
            int totalPages = (int) Math.ceil(((float) itemsFromPreferences.length())/perPage);
            final CountDownLatch latch = new CountDownLatch(totalPages);
            // Maps each saved SKU id to its saved quantity; a repeated id keeps the last quantity.
            final HashMap<String,Integer> cartItems = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            Log.logMain("Total Requests: " + totalPages + " " + latch.getCount());

            final List<String> errors = Collections.synchronizedList(new ArrayList<>());
            final List<Boolean> unauthorizedErrors = Collections.synchronizedList(new ArrayList<>());

            Log.logMain("Total items: " + itemsFromPreferences.length());

            final ResponseCallback<ProductSearchResults> resultsCallback = new ResponseCallback<ProductSearchResults>() {
                @Override
                public void onResponse(ProductSearchResults results) {
                    if (results.hasErrors()) {
                        errors.add(results.getMessage());
                    } else {
                        ArrayList<Product> products = results.getProducts();
                        Log.logMain("Product Found:" + products.size());
                        for (Product product : products) {

                            // Every saved SKU is looked up in each returned product, so an entry
                            // is found whichever batch or product returns it.
                            for (Map.Entry<String, Integer> entry : cartItems.entrySet()) {
                                String sku = entry.getKey();
                                Integer quantity = entry.getValue();

                                //Check if we have an sku in this response that is part of the cart
                                Sku skuToAdd = product.getSkuById(sku);

                                if(skuToAdd != null) {
                                    skuToAdd.setSelectedQuantity(quantity);
                                    // ignoreExpressLimit is true so restored quantities are not
                                    // cut by the express cap. The per-SKU cart limit and the
                                    // raise-only rule for existing entries still apply.
                                    addItem(skuToAdd,
                                            false,
                                            false,
                                            true);
                                }
                            }
                        }
                    }
                    latch.countDown();
                }

                @Override
                public void onError(String message) {
                    errors.add(message);
                    latch.countDown();
                }

                @Override
                public void onUnauthorized() {
                    unauthorizedErrors.add(true);
                    latch.countDown();
                }
            };

            // Read in a first pass so the map is complete before any request can answer.
            for(int c=0; c < itemsFromPreferences.length(); c++) {
                JSONObject item = itemsFromPreferences.getJSONObject(c);
                cartItems.put(item.getString(PREFS_KEY_SKU), item.getInt(PREFS_KEY_QUANTITY));
            }

            StringBuilder querySB = new StringBuilder();

            for(int c=0; c < itemsFromPreferences.length(); c++) {
                JSONObject item = itemsFromPreferences.getJSONObject(c);

                if(querySB.length() > 0)
                    querySB.append(",");
                querySB.append("skuId:");
                querySB.append(item.getInt(PREFS_KEY_SKU));

                if((c + 1) % perPage == 0 || c == itemsFromPreferences.length()-1) {
                    params.put("fq", querySB.toString());

                    Log.logMain("Performing request: " + c + " " + params.size());

                    ProductSearchParameters parameters =
                            new ProductSearchParameters.Builder()
                                    .setQueryParameters(params)
                                    .setPage(1)
                                    .setLimit(perPage)
                                    .build();

                    VtexApi.searchProducts(context, parameters, resultsCallback);

                    querySB.delete(0, querySB.length());
                    params.clear();
                }
            }

            // success stays false only when the wait is interrupted; search errors are only logged
            // and do not change it.
            new Thread(() -> {
                boolean success = false;
                try {
                    // Wait for responses
                    latch.await();
                    success = true;

                    // Log Errors
                    for (String error : errors) {
                        Log.logDebug(TAG, "An error occurred when retrieving products: " + error);
                    }

                } catch (InterruptedException e) {
                    Log.logDebugWithThrowable(TAG,
                            "An exception was thrown in method 'restore'.", e);
                }

                if (unauthorizedErrors.isEmpty()) {
                    callback.onResponse(success);
                } else {
                    Log.logDebug(TAG, "An authorization error occurred when retrieving products.");
                    callback.onUnauthorized();
                }
            }).start();

        } catch (JSONException e) {
            callback.onResponse(true);
        }
    }

    /**
     * Writes the whole cart as a JSON array of sku, quantity and seller objects, under a key equal
     * to PREFS_NAME. The seller is the SKU's own only in beta mode, otherwise DEFAULT_SELLER_ID. A
     * null context skips persisting.
     */
    public void save(Context context) {
        if (context == null) {
            return;
        }
        try {
            String toSave = "";

            if(!items.isEmpty()) {
                JSONArray array = new JSONArray();
                Iterator it = items.entrySet().iterator();
                while(it.hasNext()) {
                    JSONObject item = new JSONObject();
                    Map.Entry entry = (Map.Entry) it.next();
                    Sku sku = (Sku) entry.getValue();
                    item.put(PREFS_KEY_SKU, entry.getKey());
                    item.put(PREFS_KEY_QUANTITY, sku.getSelectedQuantity());
                    item.put(PREFS_KEY_SELLER, StoreConfig.getComponent().isBetaMode()
                            ? sku.getSellerId() : DEFAULT_SELLER_ID);
                    array.put(item);
                }
                toSave = array.toString();
            }

            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // commit writes before returning rather than in the background as apply would.
            sp.edit().putString(PREFS_NAME, toSave).commit();
        } catch(JSONException e) {
        }
    }

    /**
     * Also clears cartType, so the next SKU added sets it afresh.
     */
    public void emptyCart(Context context) {
        items.clear();
        total = 0;
        totalItems = 0;
        cartType = null;
        save(context);
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public void removeItem(String sku, Context context) {
        removeItem(sku);
        save(context);
    }

    /**
     * Zeroes the removed Sku's selected quantity, which matters to anyone holding that same
     * object, such as a caller that got it from getById. It then recomputes the cart type from the
     * remaining items.
     */
    public void removeItem(String sku) {
        Sku removedSku = items.remove(sku);
        if (removedSku != null) {
            removedSku.setSelectedQuantity(0);
        }
        refreshType();
    }

    /**
     * Sets the count directly with no stock, cart-limit or express checks, and does not remove the
     * entry at zero.
     */
    public void changeItemQuantity(String sku, int newQuantity, Context context) {
        if(items.containsKey(sku)) {
            Sku skuChangeQuantity = items.get(sku);
            skuChangeQuantity.setSelectedQuantity(newQuantity);
            save(context);
        }
    }

    public Sku getById(String skuId) {
        return items.get(skuId);
    }

    /**
     * Builds the add-to-cart checkout link. The host comes from the express store when express is
     * preferred, otherwise from the cart's store, falling back to VtexApi.resolveStoreUrl. The
     * path comes from config or defaults to /checkout/cart/add. Then come the tracking or utm
     * parameters, sku/qty/seller triples for each positive item, and storeId, sc and redirect.
     */
    public String getUrl(Context context) {
        Store store = StoreConfig.getComponent().isExpressPreferred()
                ? getStore().getExpressStore() : getStore();
        // When express is preferred but there is no express store, store is null here and the host
        // comes from resolveStoreUrl.
        String baseUrl = store != null && !AppUtils.isBlank(store.getBaseUrl()) ? store.getBaseUrl() : null;
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = VtexApi.resolveStoreUrl();
        }

        // authority takes only a host, so any scheme prefix is stripped and https is set
        // explicitly.
        baseUrl = baseUrl.replace("https://", "").replace("http://", "");

        Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority(baseUrl);

        String addToCartPath = StoreConfig.getComponent().getAddToCartPath();
        addToCartPath = AppUtils.isBlank(addToCartPath) ? "/checkout/cart/add" : addToCartPath;
        builder.path(addToCartPath);

        String trackingParams = AppPreferences.getBannerTrackingId(context);

        // Banner tracking parameters replace the utm parameters only when debug logging is on, a
        // tracking id exists and the combined URL passes URLUtil.isValidUrl. Every other case adds
        // utm_source and utm_campaign.
        if (StoreConfig.getComponent().isDebugLogging()) {
			if (!AppUtils.isBlank(trackingParams)) {
				// Uri.Builder's toString gives the URI built so far. The tracking string is
				// appended as a raw query and then parsed back into a builder.
				Uri tracingUri = Uri.parse(builder + "?" + trackingParams);
				Uri.Builder uriBuilder = tracingUri.buildUpon();
				if (URLUtil.isValidUrl(uriBuilder.build().toString())) {
					builder = uriBuilder;
				} else {
					buildDefaultURL(builder, context);
				}
			} else {
				buildDefaultURL(builder, context);
			}
		} else {
			buildDefaultURL(builder, context);
		}

        // With an empty in-memory cart the saved JSON is used instead. An empty saved array makes
        // the method return null.
        if(!items.isEmpty()) {
            Iterator it = items.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Sku sku = (Sku) entry.getValue();
                int quantity = sku.getSelectedQuantity();

                if(quantity > 0) {
                    builder.appendQueryParameter("sku", sku.getId());
                    builder.appendQueryParameter("qty",""+quantity);
                    builder.appendQueryParameter("seller",
                            StoreConfig.getComponent().isBetaMode() ? sku.getSellerId() : DEFAULT_SELLER_ID);
                }
            }
        } else {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // If the saved JSON fails to parse, the URL gets only the store parameters.
            try {
                JSONArray itemsFromPreferences = new JSONArray(sp.getString(PREFS_NAME, ""));

                if(itemsFromPreferences.length() == 0) {
                    return null;
                }

                for(int c=0; c < itemsFromPreferences.length(); c++) {
                    JSONObject item = itemsFromPreferences.getJSONObject(c);
                    int quantity = item.getInt(PREFS_KEY_QUANTITY);

                    if(quantity > 0) {
                        builder.appendQueryParameter("sku", item.getString(PREFS_KEY_SKU));
                        builder.appendQueryParameter("qty",""+quantity);
                        // Entries saved without a seller fall back to DEFAULT_SELLER_ID.
                        builder.appendQueryParameter("seller", item.optString(PREFS_KEY_SELLER, DEFAULT_SELLER_ID));
                    }
                }
            } catch (JSONException e) {
            }
        }

        // Uses the store chosen at the top, which is the express store when express is preferred.
        builder.appendQueryParameter("storeId",store.getId());
        builder.appendQueryParameter("sc", store.getSalesChannel());
        builder.appendQueryParameter("redirect","true");

        return builder.build().toString();
    }

    /**
     * utm_source is always added; utm_campaign is added only when CampaignResolver.resolve does
     * not throw a RuntimeException.
     */
    private void buildDefaultURL(Uri.Builder builder, Context context) {
        builder.appendQueryParameter("utm_source", "app");
        try {
            CampaignResolver campaignResolver = new CampaignResolver(context);
            builder.appendQueryParameter("utm_campaign", campaignResolver.resolve());
        } catch (RuntimeException ignored) {
            // Cover the case where the campaign can't be resolved
        }
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    /**
     * Returns a new map, so callers can't add or remove cart entries through it, though the Sku
     * objects are shared.
     */
    public LinkedHashMap<String, Sku> getItems() {
        return new LinkedHashMap<>(items);
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return total;
    }

    public String getTotalFormatted() {
        return StoreConfig.getComponent().formatPrice(total);
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getTotalItems() {
        return totalItems;
    }

    /**
     * A selected quantity of 0 is checked as one unit, matching addItem's default.
     */
    public boolean isExpressModeCartLimitExceeded(Sku skuToAdd) {
        return isExpressModeCartLimitExceeded(skuToAdd,
                skuToAdd.getSelectedQuantity() == 0 ? 1 : skuToAdd.getSelectedQuantity());
    }

    /**
     * Counts units toward the express cap. A plain SKU counts its selected quantity; a weighted
     * SKU counts Math.ceil of its selected weight over getMaxQuantity.
     */
    private int getItemQuantityForExpressMode(Sku item) {
        return item.hasWeight()
            ? (int) Math.ceil(item.getSelectedWeight() / StoreConfig.getComponent().getMaxQuantity())
            : item.getSelectedQuantity();
    }

    private int getTotalQuantityForExpressMode() {
        int totalQuantity = 0;
        for (Sku item : items.values()) {
            totalQuantity += getItemQuantityForExpressMode(item);
        }
        return totalQuantity;
    }

    /**
     * True when express is preferred, the cap (getMinQuantity) is positive, and the cart's unit
     * total plus the units this addition brings would exceed the cap. Example: cap 10, total 8,
     * adding 3 plain units gives 11 > 10, so true. A cap of 0 or less disables this check.
     */
    public boolean isExpressModeCartLimitExceeded(Sku skuToAdd, int quantityToAdd) {
        Sku existingItem = items.get(skuToAdd.getId());
        int limit = StoreConfig.getComponent().getMinQuantity();
        if (StoreConfig.getComponent().isExpressPreferred() && limit > 0) {
            int itemQuantity = quantityToAdd;
            // A weighted SKU's units are rounded up, so they aren't linear in quantity. Its
            // contribution is therefore measured in units rather than taken as quantityToAdd.
            if (skuToAdd.hasWeight()) {
                // For an entry already in the cart, the contribution is units after the addition
                // minus units before. An addition that stays within the same rounded unit counts
                // as 0.
                if (existingItem != null) {
                    int existingItemQuantity = getItemQuantityForExpressMode(existingItem);
                    Sku newItem = new Sku(existingItem);
                    newItem.setSelectedQuantity(existingItem.getSelectedQuantity() + quantityToAdd);
                    itemQuantity = getItemQuantityForExpressMode(newItem) - existingItemQuantity;
                } else if (skuToAdd.getSelectedQuantity() == quantityToAdd) {
                    itemQuantity = getItemQuantityForExpressMode(skuToAdd);
                } else {
                    Sku newItem = new Sku(skuToAdd);
                    newItem.setSelectedQuantity(quantityToAdd);
                    itemQuantity = getItemQuantityForExpressMode(newItem);
                }
            }
            int totalQuantity = getTotalQuantityForExpressMode();
            return totalQuantity + itemQuantity > limit;
        }
        return false;
    }

    /**
     * The three whole-cart checks differ only in the comparison with getMinQuantity: equal,
     * greater, or greater-or-equal. All are false unless express is preferred.
     */
    public boolean isExpressModeCartLimitReached() {
        return StoreConfig.getComponent().isExpressPreferred()
                && getTotalQuantityForExpressMode() == StoreConfig.getComponent().getMinQuantity();
    }

    public boolean isExpressModeCartLimitExceeded() {
        return StoreConfig.getComponent().isExpressPreferred()
                && getTotalQuantityForExpressMode() > StoreConfig.getComponent().getMinQuantity();
    }

    public boolean isExpressModeCartLimitReachedOrExceeded() {
        return StoreConfig.getComponent().isExpressPreferred()
                && getTotalQuantityForExpressMode() >= StoreConfig.getComponent().getMinQuantity();
    }

    public boolean isSkuCartLimitExceeded(Sku skuToAdd) {
        if (skuToAdd == null) {
            return false;
        }

        return isSkuCartLimitExceeded(skuToAdd,
                skuToAdd.getSelectedQuantity() == 0 ? 1 : skuToAdd.getSelectedQuantity());
    }

    /**
     * Enforced only when coupons are visible and the SKU has a non-zero cart limit. It compares
     * the cart's current count plus quantityToAdd with that limit. Example: limit 5, 3 in the
     * cart, adding 3 gives 6 > 5, so true.
     */
    public boolean isSkuCartLimitExceeded(Sku skuToAdd, int quantityToAdd) {
        Sku existingItem = items.get(skuToAdd.getId());
        int itemQuantity = existingItem != null ? existingItem.getSelectedQuantity() : 0;
        return StoreConfig.getComponent().isCouponVisible() && skuToAdd.getCartLimit() != 0
                && itemQuantity + quantityToAdd > skuToAdd.getCartLimit();
    }

    /**
     * Runs only when express is preferred. It drops every item that doesn't support express
     * delivery, recomputes the cart type, then saves.
     */
    public void onExpressModeToggled(Context context) {
        if (!StoreConfig.getComponent().isExpressPreferred()) {
            return;
        }

        // Ids are collected first because removing from items while iterating its values view
        // would throw ConcurrentModificationException.
        List<String> itemsToRemove = new ArrayList<>();

        for (Sku item : items.values()) {
            if (!item.isExpressDeliverySupported()) {
                itemsToRemove.add(item.getId());
            }
        }

        for (String id : itemsToRemove) {
            items.remove(id);
        }
        refreshType();

        save(context);
    }

    /**
     * Posts the positive-quantity items to CART_SIMULATION_URL with the cart store's sales
     * channel. When a postal code is configured, it also sends a zip from the saved store or from
     * config. Returns the Call from HttpClient.post, or null if the body can't be built; the raw
     * okhttp callback receives the response.
     */
    public Call simulateCart(Context context, Callback callback) {
        HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();
        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "democlient");
        headers.put("X-APP-Package", "com.democlient.android.vtex");

        // This store is restored from the context and is separate from the store field. It
        // supplies the gift-card website header and the zip, while sc comes from getStore().
        Store store = Store.restore(context);

        if (StoreConfig.getComponent().isGiftCard() && store != null) {
            headers.put("janis-website", store.getStoreName());
        }

        try {
            JSONObject params = new JSONObject();

            JSONArray cartItems = new JSONArray();
            Iterator iterator = items.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Sku sku = (Sku) entry.getValue();
                int quantity = sku.getSelectedQuantity();

                if (quantity > 0) {
                    JSONObject cartItem = new JSONObject();
                    cartItem.put("seller", StoreConfig.getComponent().isBetaMode()
                            ? sku.getSellerId() : DEFAULT_SELLER_ID);
                    cartItem.put("id", sku.getId());
                    cartItem.put("quantity", sku.getSelectedQuantity());
                    cartItems.put(cartItem);
                }
            }
            params.put("items", cartItems);
            params.put("sc", getStore().getSalesChannel());

            if (StoreConfig.getComponent().hasPostalCode()) {
                String zip = store != null && !AppUtils.isBlank(store.getZipCode())
                        ? store.getZipCode()
                        : StoreConfig.getComponent().getPostalCode();
                params.put("zip", zip);
            }

            return HttpClient.post(CART_SIMULATION_URL, params.toString(), headers, callback);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Answers through the callback from okhttp's callback thread. Example: a body with code 1 and
     * value 1500 gives 15.0.
     */
    public Call getMinimumCartValue(ResponseCallback<Double> callback) {
        HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();
        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "democlient");
        headers.put("cache-control", "no-cache");

        StoreConfig.getComponent().isFavoritesEnabled();

        // Answers with 0 when the body's code is not 1 or can't be parsed. Errors and failures are
        // reported only when call.isCanceled() is false.
        return HttpClient.get(MIN_CART_VALUE_URL, null, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    callback.onError(CustomApplication.getInstance().getString(R.string.unexpected_error));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call.isCanceled()) {
                    return;
                }
                double amount = 0.0;
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onError(CustomApplication
                            .getInstance().getString(R.string.unexpected_error));
                } else {
                    try {
                        JSONObject resultObject = new JSONObject(response.body().string());
                        if (resultObject.getInt("code") == 1) {
                            // value is an integer divided by 100.0, so 1500 becomes 15.0.
                            amount = resultObject.getInt("value") / 100.0;
                        }
                    } catch (Exception e) {
                    }
                    callback.onResponse(amount);
                }
            }
        });
    }

    /**
     * Makes no request: it answers 0 through the callback synchronously and returns null instead
     * of a Call.
     */
    public Call getMinimumFreeShippingValue(ActionResponseCallback<Double> callback) {
        callback.onResponse(0d);
        return null;
    }

    /**
     * Applies server quantities keyed by SKU id; a cart item absent from the map counts as 0. A
     * change to 0 also sets stock to 0, and such items are removed only when search by category is
     * enabled; otherwise they stay at quantity 0. Returns whether any quantity changed. Example:
     * items a:2 and b:1 with quantities a:3 give a=3, b=0 out of stock, and true.
     */
    public boolean updateItemsQuantity(HashMap<String, Integer> quantities) {
        List<String> removedItems = new ArrayList<>();
        boolean hasChanged = false;
        for (Map.Entry<String, Sku> item : items.entrySet()) {
            Sku sku = item.getValue();
            // A key present with a null value yields null, which the next check treats as no
            // change.
            Integer newQuantity = quantities.containsKey(item.getKey())
                    ? quantities.get(item.getKey())
                    : 0;
            int quantity = sku.getSelectedQuantity();

            if (newQuantity != null && newQuantity != quantity) {
                if (newQuantity == 0) {
                    sku.setStock(0);
                    removedItems.add(item.getKey());
                }
                sku.setSelectedQuantity(newQuantity);
                hasChanged = true;
            }
        }

        // Drop the items whose quantity dropped to zero
        if (StoreConfig.getComponent().isSearchByCategory() && !removedItems.isEmpty()) {
            for (String id : removedItems) {
                items.remove(id);
            }
        }

        return hasChanged;
    }

    /**
     * A SKU is accepted when it is already in the cart, when cart types are off, when the cart has
     * no type yet, or when the cart type is compatible with the SKU's type.
     */
    public boolean isCompatible(Sku sku) {
        return items.containsKey(sku.getId()) || !FeatureFlags.CART_TYPES_ENABLED || cartType == null
                || cartType.isCompatibleWith(CartTypeManager.getInstance().getCartType(sku));
    }

    /**
     * Walks the insertion order; returns null for a position below 0 or at or past the size.
     */
    public Sku getItemByPosition(int position) {
        int current = 0;
        for (Map.Entry<String, Sku> item : items.entrySet()) {
            if (current == position) {
                return item.getValue();
            }
            current++;
        }
        return null;
    }

    /**
     * Keeps the SKUs compatible with the cart type, or with the food cart type while the cart has
     * none. If that leaves nothing for a cart with no type, it filters again and lets the first
     * SKU set the type.
     */
    public List<Sku> filterByCartType(List<Sku> skuList) {
        List<Sku> compatibleSkuList = filterByCartType(skuList,
                cartType == null ? CartTypeManager.getInstance().getFoodCartType() : cartType);
        if (compatibleSkuList.isEmpty() && !skuList.isEmpty() && cartType == null) {
            return filterByCartType(skuList, null);
        }
        return compatibleSkuList;
    }

    public List<Sku> filterCompatibleSkuList(List<Product> products) {
        List<Sku> skuList = new ArrayList<>();
        for (Product product : products) {
            skuList.add(product.getMainSku());
        }
        return filterByCartType(skuList);
    }

    /**
     * Items already in the cart always pass. With a null referenceType, the first other SKU sets
     * the type. Each accepted SKU whose type replaces the running type becomes the new reference,
     * so later SKUs are judged against it. With the flag off, the list is copied unchanged.
     */
    private List<Sku> filterByCartType(List<Sku> skuList, CartType referenceType) {
        List<Sku> compatibleSkuList = new ArrayList<>();

        if (!FeatureFlags.CART_TYPES_ENABLED) {
            compatibleSkuList.addAll(skuList);
        } else {
            CartType actualType = referenceType;
            for (Sku sku : skuList) {
                if (items.containsKey(sku.getId())) {
                    compatibleSkuList.add(sku);
                    continue;
                }

                CartType skuType = CartTypeManager.getInstance().getCartType(sku);
                if (actualType == null) {
                    actualType = skuType;
                }

                if (actualType.isCompatibleWith(skuType)) {
                    compatibleSkuList.add(sku);
                    if (actualType.isReplacedBy(skuType)) {
                        actualType = skuType;
                    }
                }
            }
        }

        return compatibleSkuList;
    }

    /**
     * Rebuilds cartType from scratch over the remaining items, switching to a later item's type
     * whenever it replaces the current one. An empty cart leaves it null.
     */
    private void refreshType() {
        CartType actualType = null;
        for (Sku sku : items.values()) {
            CartType skuType = CartTypeManager.getInstance().resolveCartType(sku, false);
            if (actualType == null || actualType.isReplacedBy(skuType)) {
                actualType = skuType;
            }
        }
        cartType = actualType;
    }
}
