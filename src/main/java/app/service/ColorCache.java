/*
 * Caches the product color list in preferences for two days under one fixed key pair and mirrors
 * each written list, with its write time, into the shared color manager. Clearing the cache also
 * clears that manager. When colors are disabled by a feature flag, work waiting on them runs at
 * once and nothing is fetched.
 */
package app.service;

import app.api.ColorManager;
import app.contracts.ResponseCallback;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.Color;

import java.util.List;

import app.config.FeatureFlags;

import retrofit2.Call;

public class ColorCache extends CachedListService<Color> {
    @SuppressLint("StaticFieldLeak")
    private static ColorCache instance = null;

    private ColorCache(Context context) {
        super(context);
    }

    public static ColorCache getInstance(Context context) {
        if (instance == null) {
            instance = new ColorCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs the task after a refresh when colors are enabled, or immediately when they are not.
     */
    public static void runWhenLoaded(Context context, Runnable run) {
        if (!FeatureFlags.colorsEnabled) {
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
        return 2 * 24 * 60 * 60_000L; // 2 days
    }

    @Override
    String getPreferencesName() {
        return "COLORS_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int index) {
        return "COLORS_KEY";
    }

    @Override
    String getRefreshKey(int index) {
        return "COLORS_LAST_REFRESH_KEY";
    }

    @Override
    void onCacheCleared() {
        ColorManager.getInstance().clear();
    }

    @Override
    Call<List<Color>> fetchRemote(int id) {
        // The id is ignored; there is one color file, fetched through the default API client.
        return ApiClient.defaultApi().getColorsFile();
    }

    @Override
    Class<Color[]> getArrayType() {
        return Color[].class;
    }

    @Override
    void onCacheWritten(List<Color> list, long time) {
        // The write time goes along with the list so the manager knows how recent its colors are.
        ColorManager.getInstance().setColors(list, time);
    }

    /**
     * Loads the single list at index 0 and passes the result or an error to the callback.
     */
    public void load(ResponseCallback<List<Color>> responseCallback) {
        getList(0, responseCallback);
    }
}
