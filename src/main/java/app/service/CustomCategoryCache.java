/*
 * Caches two category trees in preferences, regular categories at index 0 and promo categories at
 * index 1, for the sync interval set by the store config. The regular URL comes from the saved
 * store and falls back to the shop site. Before each write, every node in the tree gets a
 * sequential id, a promo flag and the chain of ancestor queries. The ids come from a static
 * counter that is reset on every write.
 */
package app.service;

import app.api.AppUtils;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.CustomCategory;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class CustomCategoryCache extends CachedListService<CustomCategory> {
    /**
     * Shared by the recursion so that ids keep increasing across all levels of one tree.
     */
    private static int nextId = 0;

    @SuppressLint("StaticFieldLeak")
    private static CustomCategoryCache instance = null;

    private CustomCategoryCache(Context context) {
        super(context);
    }

    /**
     * Numbers nodes in depth-first order, each parent before its children: [A(B, C), D] gives A=0,
     * B=1, C=2, D=3. Each child receives its parent's ancestor queries plus the parent's own
     * query, so the children of a root with query "a" get ["a"] and their children get ["a", "b"].
     * Top-level categories must return a non-null ancestor list, because it is copied into a new
     * ArrayList.
     */
    private void assignIdsRecursively(List<CustomCategory> categories, int index) {
        for (CustomCategory category : categories) {
            category.setId(nextId);
            category.setIsPromotionCategory(index == 1);
            nextId++;

            if (category.getCustomChildren() != null) {
                // All children of one parent are given this same list instance.
                List<String> parentsQueries = new ArrayList<>(category.getParentsQueries());
                parentsQueries.add(category.getQuery());

                for (CustomCategory child : category.getCustomChildren()) {
                    child.setParentsQueries(parentsQueries);
                    child.setIsPromotionCategory(index == 1);
                }

                assignIdsRecursively(category.getCustomChildren(), index);
            }
        }
    }

    public static CustomCategoryCache getInstance(Context context) {
        if (instance == null) {
            instance = new CustomCategoryCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    void onCacheCleared() {
    }

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    String getPreferencesName() {
        return "CATEGORIES_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int index) {
        switch (index) {
            case 1:
                return "PROMO_CATEGORIES_KEY";
            default:
                return "CATEGORIES_KEY_V2";
        }
    }

    @Override
    String getRefreshKey(int index) {
        switch (index) {
            case 1:
                return "PROMO_CATEGORIES_LAST_REFRESH_KEY";
            default:
                return "CATEGORIES_LAST_REFRESH_KEY_V2";
        }
    }

    @Override
    long getCacheDuration() {
        // The lifetime is not fixed here; it is taken from the store config on every expiry check.
        return StoreConfig.getComponent().getSyncInterval();
    }

    @Override
    Call<List<CustomCategory>> fetchRemote(int id) {
        switch (id) {
            case 1:
                // Index 1 always uses the fixed promo file; every other index builds the regular
                // categories URL.
                return ApiClient.mercaldasApi().getPromoCategories();
            default:
                Store storeDetail = Store.restore(context);
                String categoryUrl = null;
                if (storeDetail != null && !AppUtils.isBlank(storeDetail.getCategoriesUrl())) {
                    categoryUrl = storeDetail.getCategoriesUrl();
                }

                if (AppUtils.isBlank(categoryUrl)) {
                    // Used when no store is saved or its categories URL is blank.
                    categoryUrl = "https://www.sampleshop.example" + context.getString(R.string.custom_categories_endpoint);
                }

                return ApiClient.mercaldasApi().getCategoriesByQuery(categoryUrl);
        }
    }

    @Override
    Class<CustomCategory[]> getArrayType() {
        return CustomCategory[].class;
    }

    @Override
    void writeCache(int index, List<CustomCategory> list) {
        // Resetting makes the ids of each written list start at 0, so regular and promo trees can
        // carry the same ids.
        nextId = 0;
        assignIdsRecursively(list, index);
        super.writeCache(index, list);
    }

    @Override
    void onCacheWritten(List<CustomCategory> list, long time) {
    }

    public void load(ResponseCallback<List<CustomCategory>> responseCallback) {
        getList(0, responseCallback);
    }

    /**
     * Reads the promo tree at index 1; every node in it is marked as a promotion category.
     */
    public void loadPromo(ResponseCallback<List<CustomCategory>> responseCallback) {
        getList(1, responseCallback);
    }
}
