/*
 * Caches two collection lists in preferences, the home collections at index 0 and the collections
 * button at index 1, each under its own key pair with a six-hour lifetime. For the home list it
 * picks a URL from the saved store, preferring the express store when the store config asks for
 * that, and falls back to the shop site. The cache is also treated as expired while no categories
 * are saved, and it opts into auto-refresh. Callers use load, which reads only the home list.
 */
package app.service;

import app.api.AppUtils;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.CollectionQuery;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import java.util.List;

import retrofit2.Call;

public class CollectionCache extends CachedListService<CollectionQuery> {
    @SuppressLint("StaticFieldLeak")
    private static CollectionCache instance = null;

    private CollectionCache(Context context) {
        super(context);
        // clearCache runs once here, when the singleton is first created and before any load can
        // reach it.
        clearCache();
    }

    public static CollectionCache getInstance(Context context) {
        if (instance == null) {
            instance = new CollectionCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    void onCacheCleared() {}

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    String getPreferencesName() {
        return "COLLECTION_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int index) {
        // Index 1 has its own keys, and every other index, including 0, shares the home collection
        // keys.
        switch (index) {
            case 1:
                return "BUTTON_COLLECTIONS_KEY";
            default:
                return "COLLECTION_KEY";
        }
    }

    @Override
    String getRefreshKey(int index) {
        switch (index) {
            case 1:
                return "BUTTON_COLLECTIONS_LAST_REFRESH_KEY";
            default:
                return "COLLECTION_LAST_REFRESH_KEY";
        }
    }

    @Override
    long getCacheDuration() {
        // 6 × 60 × 60,000 ms = 21,600,000 ms, which is six hours.
        return 6 * 60 * 60_000L;
    }

    @Override
    Call<List<CollectionQuery>> fetchRemote(int id) {
        String url;
        // Index 1 loads the collections button, any other index the home collections.
        switch (id) {
            case 1:
                // The button path comes from a string resource and is always appended to the fixed
                // shop site.
                url = "https://www.sampleshop.example" + context.getString(R.string.collections_button);
                return ApiClient.catalogApi().getCollectionsByPath(url);
            default:
                url = null;
                Store store = Store.restore(context);
                if (store != null) {
                    // In express mode only the express store's home URL is used, with no base URL
                    // fallback, so a blank one leaves url null.
                    if (StoreConfig.getComponent().isExpressPreferred()) {
                        Store expressStore = store.getExpressStore();
                        url = (expressStore != null && !AppUtils.isBlank(expressStore.getHomeCollectionsUrl()))
                                ? expressStore.getHomeCollectionsUrl()
                                : null;
                    } else {
                        url = !AppUtils.isBlank(store.getHomeCollectionsUrl())
                                ? store.getHomeCollectionsUrl()
                                : (!AppUtils.isBlank(store.getBaseUrl())
                                    ? (store.getBaseUrl() + context.getString(R.string.dynamic_collections))
                                    : null);
                    }
                }

                // Covers a missing store and every branch above that left the URL blank, so a
                // request is always built.
                if (AppUtils.isBlank(url)) {
                    url = "https://www.sampleshop.example" + context.getString(R.string.dynamic_collections);
                }

                return ApiClient.catalogApi().getCollectionsByQuery(url);
        }
    }

    @Override
    Class<CollectionQuery[]> getArrayType() {
        return CollectionQuery[].class;
    }

    @Override
    protected boolean isCacheExpired(int index) {
        // Missing saved categories force a refetch, whatever the time since the last refresh.
        return !Category.isSaved(context) || super.isCacheExpired(index);
    }

    @Override
    void onCacheWritten(List<CollectionQuery> list, long time) {}

    @Override
    protected boolean shouldAutoRefresh() {
        return true;
    }

    @Override
    void writeCache(int index, List<CollectionQuery> list) {
        super.writeCache(index, list);
    }

    /**
     * Reads only index 0; the button list at index 1 needs a direct getList call.
     */
    public void load(ResponseCallback<List<CollectionQuery>> responseCallback) {
        getList(0, responseCallback);
    }
}
