/*
 * Caches the promotion list through CachedListService under fixed keys, so every id shares one
 * stored list and one refresh time. Remote loads always fetch the promotions file, and each cache
 * write or clear is mirrored into PromotionCache. runWhenReady skips all loading when promotions
 * are disabled; otherwise it passes the callback to the base class's refreshThen.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.Promotion;

import java.util.List;

import app.contracts.ResponseCallback;
import app.config.FeatureFlags;
import retrofit2.Call;

public class PromotionService extends CachedListService<Promotion> {
    @SuppressLint({"StaticFieldLeak"})
    private static PromotionService instance;

    private PromotionService(Context context) {
        super(context);
    }

    public static PromotionService getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, because the static instance
            // lives for the whole process.
            instance = new PromotionService(context.getApplicationContext());
        }

        return instance;
    }

    public static void runWhenReady(Context context, Runnable callback) {
        // With promotions switched off, the callback runs at once and no service is created.
        if (!FeatureFlags.promotionsEnabled) {
            callback.run();
        } else {
            getInstance(context).refreshThen(callback);
        }
    }

    @Override
    void onCacheCleared() {
        app.api.PromotionCache.getInstance().clearPromotions();
    }

    @Override
    Call<List<Promotion>> fetchRemote(int id) {
        // The id is ignored, so every position loads the same file.
        return ApiClient.promotionFileApi().getPromotions();
    }

    @Override
    Class<Promotion[]> getArrayType() {
        return Promotion[].class;
    }

    @Override
    void onCacheWritten(List<Promotion> data, long time) {
        // Keeps PromotionCache in step with each list the base class stores.
        app.api.PromotionCache.getInstance().setPromotions(data, time);
    }

    public boolean isExpired() {
        return isCacheExpired(0);
    }

    public void loadPromotions(ResponseCallback<List<Promotion>> callback) {
        getList(0, callback);
    }

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    String getPreferencesName() {
        return "PROMOTIONS_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int id) {
        // The key is the same for any id, which matches fetchRemote ignoring the id.
        return "PROMOTIONS_KEY";
    }

    @Override
    String getRefreshKey(int id) {
        return "PROMOTIONS_LAST_REFRESH_KEY";
    }

    @Override
    long getCacheDuration() {
        return 300000;
    }
}
