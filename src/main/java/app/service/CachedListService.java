/*
 * Caches API lists as JSON in a private SharedPreferences file, together with the time of the last
 * refresh, and serves them until an expiry the subclass defines. getList clears an expired entry,
 * returns the cached list when one exists, and otherwise fetches through the subclass's Retrofit
 * call, writes the result and timestamp, then answers. Subclasses supply the call, the array type
 * Gson needs, the file and key names, the duration, and hooks that observe writes and clears.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.api.Log;
import app.contracts.ResponseCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("ApplySharedPref")
public abstract class CachedListService<T> {

    protected final SharedPreferences preferences;
    protected final Context context;

    /**
     * getPreferencesName runs inside this super constructor, before the subclass constructor body,
     * so implementations must not rely on subclass fields.
     */
    CachedListService(Context context) {
        this.context = context;
        this.preferences =
                context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    private List<T> readCache(int type) {
        if (preferences != null && preferences.contains(getCacheKey(type))) {
            final Gson gson = new Gson();
            // Gson needs the concrete array class because the list's element type is erased;
            // Arrays.asList then wraps the array in a fixed-size list.
            final T[] result = gson.fromJson(preferences.getString(getCacheKey(type), ""), getArrayType());
            return Arrays.asList(result);
        } else {
            return null;
        }
    }

    /**
     * Last refresh time plus the duration, e.g. 1,000,000 + 3,600,000 = 4,600,000 ms. A refresh
     * time must be stored, because parsing the empty default throws NumberFormatException.
     */
    private long getExpiryTime(int type) {
        return Long.parseLong(preferences.getString(getRefreshKey(type), ""))
                + getCacheDuration();
    }

    private void enqueueList(Call<List<T>> call, final ResponseCallback<List<T>> callback) {
        call.enqueue(new Callback<List<T>>() {
            @Override
            public void onFailure(Call<List<T>> call, Throwable t) {
                Log.logDebugWithThrowable(CachedListService.class.getSimpleName(),
                        "An error occurred.", t);
                callback.onError(context.getString(R.string.unexpected_error));
            }

            @Override
            public void onResponse(Call<List<T>> call, Response<List<T>> response) {
                if (response.isSuccessful()) {
                    callback.onResponse(response.body());
                } else {
                    Log.logTagged(CachedListService.class.getSimpleName(), "An error occurred: [" +
                            ResponseFormatter.format(response) + "]");
                    // Any non-2xx status, including 401, is reported as the unexpected-error
                    // message.
                    callback.onError(context.getString(R.string.unexpected_error));
                }
            }
        });
    }

    private void refreshFromNetwork(final int position, final ResponseCallback<List<T>> callback) {
        enqueueList(fetchRemote(position), new ResponseCallback<List<T>>() {
            @Override
            public void onResponse(List<T> data) {
                // The cache and timestamp are written before the callback runs, so code in the
                // callback already sees the new entry.
                writeCache(position, data);
                callback.onResponse(data);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onUnauthorized() {
                String error = context.getString(R.string.errorOccurred);
                callback.onError(error);
            }
        });
    }

    public void clearCache() {
        // Removes every key in the file, timestamps included, so the next expiry check finds no
        // refresh time and reports the cache expired; commit writes synchronously.
        preferences.edit().clear().commit();
        onCacheCleared();
    }

    protected void getList(int type, ResponseCallback<List<T>> callback) {
        if (isCacheExpired(type)) {
            // Only the data is removed and the old timestamp stays, so readCache below returns
            // null and a network fetch follows.
            preferences.edit().remove(getCacheKey(type)).commit();
            onCacheCleared();
        }

        final List<T> cached = readCache(type);
        if (cached != null) {
            callback.onResponse(cached);
        } else {
            refreshFromNetwork(type, callback);
        }
    }

    void refreshThen(Runnable runnable) {
        if (!isCacheExpired(getDefaultPosition())) {
            // When the cache is fresh, the write hook gets the stored list and its expiry just as
            // it would after a fresh write, with no request made.
            onCacheWritten(readCache(getDefaultPosition()), getExpiryTime(getDefaultPosition()));
            runnable.run();
        } else {
            preferences.edit().remove(getCacheKey(getDefaultPosition())).commit();
            onCacheCleared();
            // The task runs after the refresh whatever its outcome, including errors and
            // unauthorized replies.
            refreshFromNetwork(getDefaultPosition(), new ResponseCallback<List<T>>() {
                @Override
                public void onResponse(List<T> data) {
                    runnable.run();
                }

                @Override
                public void onError(String error) {
                    runnable.run();
                }

                @Override
                public void onUnauthorized() {
                    runnable.run();
                }
            });
        }
    }

    protected boolean isCacheExpired(int type) {
        String lastRefreshStr = preferences.getString(getRefreshKey(type), "");

        if (lastRefreshStr.isEmpty()) return true;

        long lastRecorded = Long.parseLong(lastRefreshStr);
        Date now = new Date();

        // Example: refreshed at 10:00:00 with a five-minute duration and checked at 10:06:00 gives
        // 360,000 > 300,000 ms, so the cache is expired.
        return now.getTime() - lastRecorded > getCacheDuration();
    }

    void writeCache(int type, List<T> data) {
        final SharedPreferences.Editor editor = preferences.edit();

        final String cacheKey = getCacheKey(type);
        // An empty or null list removes the entry but still records the refresh time, so the next
        // getList finds no data and fetches again.
        if (data == null || data.isEmpty()) {
            editor.remove(cacheKey);
        } else {
            Gson gson = new Gson();
            editor.putString(cacheKey, gson.toJson(data));
        }

        editor.putString(getRefreshKey(type), String.valueOf(new Date().getTime()));

        editor.commit();
        onCacheWritten(data, getExpiryTime(type));
    }

    /**
     * A method that automatically clears the cache if it sees that refresh is needed.
     */
    public void refreshIfNeeded() {
        if (shouldAutoRefresh()) {
            clearCache();
        }
    }

    /**
     * Returns false by default (subclasses can override this method).
     */
    protected boolean shouldAutoRefresh() {
        return false;
    }

    abstract Call<List<T>> fetchRemote(int type);

    abstract Class<T[]> getArrayType();

    abstract int getDefaultPosition();

    abstract long getCacheDuration();

    abstract String getPreferencesName();

    abstract String getCacheKey(int type);

    abstract String getRefreshKey(int type);

    abstract void onCacheWritten(List<T> data, long expiryTime);

    abstract void onCacheCleared();
}
