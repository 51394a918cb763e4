/*
 * Fetches the app availability list through the shared list cache and reduces it to one status for
 * the caller. With a zero cache duration, the inherited expiry check treats any stored list as
 * expired once a millisecond has passed, so requests go back to the network. fetchDefaultStatus
 * answers only through onResponse and uses the default status whenever the fetch fails or yields
 * nothing.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.AppAvailabilityStatus;

import java.util.List;

import app.contracts.ResponseCallback;
import retrofit2.Call;

public class AppAvailabilityService extends CachedListService<AppAvailabilityStatus> {

    @SuppressLint("StaticFieldLeak")
    private static AppAvailabilityService instance;

    private AppAvailabilityService(Context context) {
        super(context);
    }

    /**
     * Holds the application context so the static instance does not keep the caller's context.
     */
    public static AppAvailabilityService getInstance(Context context) {
        if (instance == null) {
            instance = new AppAvailabilityService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    Call<List<AppAvailabilityStatus>> fetchRemote(int position) {
        return ApiClient.appAvailabilityApi().fetchAppAvailability();
    }

    @Override
    Class<AppAvailabilityStatus[]> getArrayType() {
        return AppAvailabilityStatus[].class;
    }

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    long getCacheDuration() {
        return 0;
    }

    @Override
    String getPreferencesName() {
        return null;
    }

    @Override
    String getCacheKey(int position) {
        return null;
    }

    @Override
    String getRefreshKey(int position) {
        return "app_availability_refresh_time";
    }

    @Override
    void onCacheWritten(List<AppAvailabilityStatus> data, long expiryTime) {}

    @Override
    void onCacheCleared() {}

    public void fetchDefaultStatus(final ResponseCallback<AppAvailabilityStatus> callback) {
        getList(getDefaultPosition(), new ResponseCallback<List<AppAvailabilityStatus>>() {
            @Override
            public void onResponse(List<AppAvailabilityStatus> data) {
                AppAvailabilityStatus status = null;
                // Starts with the first item, then lets each later Android-flagged item replace
                // it, so the last such item wins. For example, [A, B(android), C(android)] yields
                // C and [A, B] yields A. Null or empty data leaves the status null.
                for (int i = 0; data != null && i < data.size(); i++) {
                    AppAvailabilityStatus item = data.get(i);
                    if (i == 0 || item.isAndroidOperatingSystem()) {
                        status = item;
                    }
                }

                if (status == null) {
                    status = AppAvailabilityStatus.getDefaultStatus();
                }

                callback.onResponse(status);
            }

            // Errors and unauthorized replies are both answered with the default status instead of
            // being passed on.
            @Override
            public void onError(String error) {
                callback.onResponse(AppAvailabilityStatus.getDefaultStatus());
            }

            @Override
            public void onUnauthorized() {
                callback.onResponse(AppAvailabilityStatus.getDefaultStatus());
            }
        });
    }
}
