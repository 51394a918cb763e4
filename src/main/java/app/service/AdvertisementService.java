/*
 * Loads advertisements through the shared list cache, but expires the cache at two fixed times of
 * day instead of after a duration. Before caching, it drops disabled items and turns each enabled
 * item's raw text into a formatted message and an optional link. Callers use getInstance and then
 * fetchAdvertisements, which serves the cached list or fetches a new one.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.Advertisement;

import app.contracts.ResponseCallback;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdvertisementService extends CachedListService<Advertisement> {

    @SuppressLint("StaticFieldLeak")
    private static AdvertisementService instance;

    private AdvertisementService(Context context) {
        super(context);
    }

    /**
     * Keeps the application context, not the caller's, so the static instance does not hold on to
     * an activity.
     */
    public static AdvertisementService getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisementService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    Call<List<Advertisement>> fetchRemote(int position) {
        return ApiClient.advertisementApi().fetchAdvertisements();
    }

    @Override
    Class<Advertisement[]> getArrayType() {
        return Advertisement[].class;
    }

    @Override
    int getDefaultPosition() {
        return 0;
    }

    @Override
    long getCacheDuration() {
        // The overridden expiry check below does not use this value; it only feeds the expiry time
        // passed to onCacheWritten, which does nothing here.
        return -1;
    }

    @Override
    String getPreferencesName() {
        return "ADVERTISEMENTS_SHARED_PREFERENCES";
    }

    @Override
    String getCacheKey(int position) {
        return "ADVERTISEMENTS_KEY";
    }

    @Override
    String getRefreshKey(int position) {
        return "ADVERTISEMENTS_LAST_REFRESH_KEY";
    }

    /**
     * Expired when the last refresh came before today's 08:00 or 20:00 and the current time has
     * passed that mark, in the device's time zone. Example: refreshed yesterday at 21:00 and
     * checked today at 07:00, both marks are still ahead, so the cache stays; at 08:30 the morning
     * mark has been crossed and it expires.
     */
    @Override
    protected boolean isCacheExpired(int position) {
        String lastRefreshStr = preferences.getString(getRefreshKey(position), "");

        if (lastRefreshStr.isEmpty()) return true;

        long lastRecorded = Long.parseLong(lastRefreshStr);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long morning = calendar.getTime().getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 20);
        long night = calendar.getTime().getTime();

        long now = new Date().getTime();

        if (lastRecorded < morning && now >= morning) {
            return true;
        }

        if (lastRecorded < night && now >= night) {
            return true;
        }

        return false;
    }

    @Override
    void onCacheWritten(List<Advertisement> data, long expiryTime) {}

    @Override
    void onCacheCleared() {}

    @Override
    void writeCache(int position, List<Advertisement> list) {
        List<Advertisement> itemsToRemove = new ArrayList<>();
        String linkSeparator = "@";
        for (Advertisement item: list) {
            if(item.isEnabled()) {
                // Parentheses become bold tags and square brackets italic tags. If an @ is
                // present, the text after the first @ (up to any second one) becomes the link and
                // the text before it becomes the message. Example: "Sale (today) @ page-1" gives
                // the message "Sale <b>today</b>" and the link "page-1".
                String formattedMessage = item.getRawMessage()
                        .replace("(", "<b>")
                        .replace(")", "</b>")
                        .replace("[", "<i>")
                        .replace("]", "</i>");
                if (formattedMessage.contains(linkSeparator)) {
                    item.setLink(formattedMessage.split(linkSeparator, -1)[1].trim());
                    formattedMessage = formattedMessage.split(linkSeparator, -1)[0].trim();
                }
                item.setMessage(formattedMessage);
    }
            else{
                itemsToRemove.add(item);
            }
        }
        // Disabled items are removed after the loop, so the list is not changed while it is being
        // iterated. The base class passes this same list to the callback after caching, so callers
        // also get the filtered, formatted items.
        list.removeAll(itemsToRemove);
        super.writeCache(position, list);
    }

    public void fetchAdvertisements(ResponseCallback<List<Advertisement>> callback) {
        getList(getDefaultPosition(), callback);
    }
}
