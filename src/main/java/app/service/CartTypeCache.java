/*
 * Keeps the shop's cart types in a persisted, time-limited cache and hands each written list to
 * the shared cart type manager. It uses a single index, so every cache and refresh key is fixed.
 * Before the parent stores a fetched list, the list is reordered in place so mixed cart types come
 * first. When the feature flag is off, callers waiting for the data run at once and nothing is
 * fetched.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.Context;

import app.api.CartTypeManager;

import com.dalnetia.vtex.models.CartType;

import java.util.ArrayList;
import java.util.List;

import app.config.FeatureFlags;

import retrofit2.Call;

public class CartTypeCache extends CachedListService<CartType> {
    @SuppressLint("StaticFieldLeak")
    private static CartTypeCache instance = null;

    private CartTypeCache(Context context) {
        super(context);
    }

    public static CartTypeCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the static instance
            // never holds on to an activity.
            instance = new CartTypeCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Lets callers run work after cart types are available, or straight away when the feature is
     * disabled.
     */
    public static void runWhenLoaded(Context context, Runnable run) {
        if (!FeatureFlags.CART_TYPES_ENABLED) {
            run.run();
        } else {
            getInstance(context).refreshThen(run);
        }
    }

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    long getCacheDuration() {
        // 6 × 60 × 60,000 ms = 21,600,000 ms, which is six hours.
        return 6 * 60 * 60_000L;
    }

    @Override
    String getPreferencesName() {
        return "CART_TYPE_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int index) {
        return "CART_TYPE_KEY";
    }

    @Override
    String getRefreshKey(int index) {
        return "CART_TYPE_LAST_REFRESH_KEY";
    }

    @Override
    void onCacheCleared() {
        // Clearing the stored list also empties the in-memory manager, so the two do not disagree.
        CartTypeManager.getInstance().clear();
    }

    @Override
    Call<List<CartType>> fetchRemote(int id) {
        // The id is ignored because only one cart type list exists.
        return ApiClient.cartTypeApi().fetchCartTypes("sampleshop");
    }

    @Override
    Class<CartType[]> getArrayType() {
        return CartType[].class;
    }

    @Override
    void writeCache(int index, List<CartType> list) {
        // The input is copied because the same list object is cleared and refilled, then passed to
        // the parent, so the caller's list ends up reordered. Each mixed entry is inserted at
        // index 0, so later mixed entries come before earlier ones: [A, M1, B, M2] becomes [M2,
        // M1, A, B].
        List<CartType> elements = new ArrayList<>(list);
        list.clear();

        // Mixed cart types are moved to the front of the list.
        for (CartType item : elements) {
            if (item.isMixed()) {
                if(!list.isEmpty()){
                    list.add(0, item);
                }else{
                    list.add(item);
                }
            } else{
                list.add(item);
            }
        }
        super.writeCache(index, list);
    }

    @Override
    void onCacheWritten(List<CartType> list, long time) {
        // Publishes the stored list to the manager each time the cache is written.
        CartTypeManager.getInstance().setCartTypes(list);
    }
}
