/*
 * Models a store and keeps the app's store selection. The app-settings JSON is parsed into Store
 * objects, and as a side effect some global settings are pushed into StoreConfig. The raw list
 * response is saved in SharedPreferences with a save time and a version. getStores serves the list
 * from the in-memory cache, then from the saved copy, then from the network, and the saved data
 * counts only while it is under a day old and its version matches. save writes the chosen store as
 * JSON and sets the static selectedStore, which restore returns or rebuilds from preferences.
 * saveExpressStore records which nested express store is chosen, and getExpressStore looks it up.
 */
package com.dalnetia.vtex.models;

import app.api.AppUtils;
import app.api.CrashReporter;
import app.api.Log;
import app.api.VtexApi;

import static app.api.AppUtils.isBlank;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dalnetia.vtex.CustomApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

import okhttp3.Callback;

import app.store.StoreConfig;

import app.contracts.ResponseCallback;
import app.contracts.ErrorArgRunner;

import app.config.FeatureFlags;

import app.service.PromotionService;

/**
 * Each instance describes one store. The static fields hold the selected store, the selected
 * express store id and the list cache, and all callers in the process share them.
 */
public class Store implements Serializable {

    //Store data parameters
    private static final String PREFS_EXPRESS_STORE_ID = "express_store_id";
    /**
     * These keys name fields in the JSON saved by save and read back by restore. Several of them
     * are also read from the server response in parseStoreDataFromJSONObject, so renaming one
     * changes what is parsed from the server and also stops already-saved stores from restoring
     * that field.
     */
    private static final String PREFS_STORE_PICKUP = "pickup";
    private static final String PREFS_STORE_EXPRESS = "express";
    private static final String PREFS_STORE_ID = "id";
    private static final String PREFS_STORE_SC = "sc";
    private static final String PREFS_STORE_REGION_ID = "regionId";
    private static final String PREFS_STORE_COUNTRY = "country";
    private static final String PREFS_STORE_NAME = "name";
    private static final String PREFS_STORE_ZIP = "zip";
    private static final String PREFS_STORE_LATITUDE = "latitude";
    private static final String PREFS_STORE_LONGITUDE = "longitude";
    private static final String PREFS_STORE_POLYGONS = "polygons";
    private static final String PREFS_STORE_STATE = "state";
    private static final String PREFS_STORE_CITY = "city";
    private static final String PREFS_STORE_ADDRESS = "address";
    private static final String PREFS_STORE_PHONE = "phone";
    private static final String PREFS_STORE_SCHEDULE = "schedule";
    private static final String PREFS_STORE_ZIPS = "zips";
    private static final String PREFS_STORE_E_COMMERCE = "ecommerce";
    private static final String PREFS_STORE_WHITELABEL = "whitelabel";
    private static final String PREFS_STORE_HOME_COLLECTIONS = "home_collections";
    private static final String PREFS_STORE_START_TIME = "start_time";
    private static final String PREFS_STORE_END_TIME = "end_time";
    private static final String PREFS_STORE_VISIBLE_CATEGORIES = "visible_categories";
    private static final String PREFS_STORE_PRODUCTS_WITHOUT_TAXES = "products_without_taxes";
    private static final String PREFS_STORE_BASE_URL = "base_url";
    private static final String PREFS_STORE_BANNER_PLATFORM = "banner_platform";
    private static final String PREFS_STORE_FACEBOOK_URL = "fb_url";
    private static final String PREFS_STORE_CURRENCY = "currency";
    private static final String PREFS_STORE_STORENAME = "storename";
    /**
     * The key under which save writes the express children; restore reads the same literal
     * "express_stores", so the two must stay equal.
     */
    private static final String PREFS_STORE_EXPRESS_STORES = "express_stores";
    /**
     * Saved next to the list and compared with StoreConfig's stores version in isStoresDataValid,
     * so changing the configured version invalidates any saved list.
     */
    private static final String PREFS_VERSION = "version";
    private static final String PREFS_STORE_COPYRIGHT_LABEL = "copyright_label";
    private static final String PREFS_STORE_MAP_STORES_URL = "map_stores_url";
    private static final String PREFS_STORE_ORDER_HOSTNAME_FILTER = "order_hostname_filter";
    private static final String PREFS_STORE_CATEGORIES_URL = "categories_url";
    private static final String PREFS_STORE_WEBSITE_URL = "website_url";

    /**
     * Used both as the preferences file name and as the key of the single saved-store JSON string
     * inside it; the selected express id is kept in the same file.
     */
    private static final String PREFS_STORE = "store";
    /**
     * Like PREFS_STORE, this is both the file name and the key holding the raw server response
     * string.
     */
    private static final String PREFS_STORES_LIST = "store_list";
    /**
     * Save time in whole seconds since the epoch, written by saveList.
     */
    private static final String PREFS_STORES_DATE = "stores_date";

    public String id;

    //Store Details
    public String salesChannel;
    public String regionId;
    public String country;
    public String name;
    public String zipCode;
    /**
     * Parsing uses optDouble with no fallback, so a missing coordinate becomes NaN; restoring uses
     * a fallback of 0.0 instead.
     */
    public double latitude;
    public double longitude;

    //Data aside
    public String phone;
    public String schedule;
    public String address;
    /**
     * Postal codes kept as strings, which getStoreByPostalCode matches against the decimal text of
     * an int.
     */
    public ArrayList<String> zips;
    public String city;
    public String state;
    public boolean pickup;
    public boolean ecommerce;

    private String whitelabel;
    private String homeCollectionsUrl;
    private String startTime;
    private String endTime;
    private String bannersPlatform;
    private String facebookUrl;
    private String currency;
    private String storeName;
    private String copyrightLabel;
    private String hostname;
    private String categoriesUrl;
    private String websiteUrl;

    /**
     * Gates parsing, saving and restoring of the nested express stores, and is required by
     * isExpressStoreOpen.
     */
    private boolean expressModeEnabled = false;
    /**
     * Held without one trailing slash; see setBaseUrl.
     */
    private String baseUrl;
    /**
     * Service areas as point lists. Null on a bare instance and set to a list, possibly empty, by
     * both parse paths. isLocationInStoreArea tests every polygon, while getRectangularBounds uses
     * only the first.
     */
    private List<StorePolygon> polygons;
    /**
     * In-memory copy of the saved selection. save sets it directly, restore fills it from
     * preferences, and once set restore returns it without further checks.
     */
    private static Store selectedStore;
    /**
     * Null means no express store was chosen, and getExpressStore then falls back to the first
     * one.
     */
    private static String selectedExpressStoreId;
    /**
     * Final and filled only while parsing or restoring a store whose express mode is on; the
     * getter hands out this live list.
     */
    private final List<Store> expressStores = new ArrayList<>();
    /**
     * The order matters: filterAndSortVisibleCategories sorts categories by their index in this
     * list.
     */
    private final List<Integer> visibleCategories = new ArrayList<>();
    private boolean productsWithoutTaxesEnabled;
    private String mapStoresUrl;

    /**
     * setStores replaces this reference on every parse, from either the saved list or the network.
     */
    private static ArrayList<Store> storesCache = new ArrayList<>();

    /**
     * 60 * 60 * 24 = 86400 seconds, the maximum age of the saved list in isStoresDataValid.
     */
    private static final int ONE_DAY_SECONDS = 60 * 60 * 24;
    
    /**
     * Used by isExpressStoreOpen when a store's own start or end time is missing or unparsable.
     */
    private static final String DEFAULT_EXPRESS_STORE_WORKING_HOURS_START = "09:00";
    private static final String DEFAULT_EXPRESS_STORE_WORKING_HOURS_END = "21:00";

    /**
     * Writes one store under the PREFS_* keys; express children are added separately by save.
     * Lists and polygons go in as Gson-produced JSON strings, not nested arrays, which is why
     * restoreStoreDataFromJSONObject parses them back with Gson.
     */
    private static void addStoreDataToJSONObject(Store store, JSONObject object) throws JSONException {
        Gson gson = new Gson();

        object.put(PREFS_STORE_NAME, store.getName());
        object.put(PREFS_STORE_ID, store.getId());
        object.put(PREFS_STORE_SC, store.getSalesChannel());
        object.put(PREFS_STORE_ZIP, store.getZipCode());
        // JSONObject.put rejects NaN with a JSONException, so a coordinate that was missing at
        // parse time is left out and later restored as 0.0.
        if (!Double.isNaN(store.getLatitude()))
            object.put(PREFS_STORE_LATITUDE, store.getLatitude());
        if (!Double.isNaN(store.getLongitude()))
            object.put(PREFS_STORE_LONGITUDE, store.getLongitude());
        object.put(PREFS_STORE_REGION_ID, store.getRegionId());
        object.put(PREFS_STORE_COUNTRY, store.getCountry());
        object.put(PREFS_STORE_EXPRESS, store.isExpressModeEnabled());
        // Gson serialises StorePolygon through its coordinates field, and restoring reads this
        // string back as StorePolygon[].
        object.put(PREFS_STORE_POLYGONS, gson.toJson(store.polygons));
        object.put(PREFS_STORE_PHONE, store.getPhone());
        object.put(PREFS_STORE_SCHEDULE, store.getSchedule());
        object.put(PREFS_STORE_ADDRESS, store.getAddress());
        object.put(PREFS_STORE_STATE, store.getState());
        object.put(PREFS_STORE_CITY, store.getCity());
        object.put(PREFS_STORE_PICKUP, store.hasPickup());
        object.put(PREFS_STORE_E_COMMERCE, store.hasEcommerce());
        // Stored as a string here; the restore side accepts either a real JSON array or this
        // string form.
        object.put(PREFS_STORE_ZIPS, gson.toJson(store.getZips()));
        object.put(PREFS_STORE_WHITELABEL, store.getWhitelabel());
        object.put(PREFS_STORE_HOME_COLLECTIONS, store.getHomeCollectionsUrl());
        // Written from the fields because no getters exist; a blank value here makes
        // isExpressStoreOpen fall back to the defaults after restore.
        object.put(PREFS_STORE_START_TIME, store.startTime);
        object.put(PREFS_STORE_END_TIME, store.endTime);
        object.put(PREFS_STORE_VISIBLE_CATEGORIES, gson.toJson(store.getVisibleCategories()));
        object.put(PREFS_STORE_BASE_URL, store.getBaseUrl());
        object.put(PREFS_STORE_BANNER_PLATFORM, store.getBannersPlatform());
        object.put(PREFS_STORE_FACEBOOK_URL, store.getFacebookUrl());
        object.put(PREFS_STORE_CURRENCY, store.getCurrency());
        object.put(PREFS_STORE_STORENAME, store.getStoreName());
        object.put(PREFS_STORE_COPYRIGHT_LABEL, store.getCopyrightLabel());
        object.put(PREFS_STORE_MAP_STORES_URL, store.getMapStoresUrl());
        object.put(PREFS_STORE_CATEGORIES_URL, store.getCategoriesUrl());
        object.put(PREFS_STORE_WEBSITE_URL, store.getWebsiteUrl());
        object.put(PREFS_STORE_ORDER_HOSTNAME_FILTER, store.getHostname());
        object.put(PREFS_STORE_PRODUCTS_WITHOUT_TAXES, store.isProductsWithoutTaxesEnabled());
    }

    public boolean hasSalesChannel() {
        return !AppUtils.isBlank(salesChannel);
    }

    /**
     * With express preferred, the chosen express store's banners platform is checked first, and
     * the selected store's own value is used when that is blank. getExpressStore returns the store
     * itself when it has no express children, so that case checks the same store twice. A null
     * restore gives false.
     */
    public static boolean currentStoreHasBannersPlatform(Context context) {
        Store store = restore(context);
        boolean hasBannerPlatform = false;
        if (store != null) {
            if (StoreConfig.getComponent().isExpressPreferred()) {
                Store expressStore = store.getExpressStore();
                if (expressStore != null) {
                    hasBannerPlatform = !isBlank(expressStore.getBannersPlatform());
                }
            }
            if (!hasBannerPlatform) {
                hasBannerPlatform = !isBlank(store.getBannersPlatform());
            }
        }
        return hasBannerPlatform;
    }
    /**
     * Builds a Date for today with the hour and minute taken from storeTime. For example "10:30"
     * gives today at 10:30:00. Seconds are set to 0, but milliseconds keep the current value from
     * Calendar.getInstance.
     */
    private Date getStoreTime(String storeTime, String defaultTime) {
        Calendar storeTimeCalendar = Calendar.getInstance();

        String timeString = defaultTime;
        // A blank string or one without a colon, such as "930", falls back to defaultTime before
        // any parsing.
        if (!isBlank(storeTime) && storeTime.contains(":")) {
            timeString = storeTime;
        }

        Integer hours = getHourFromTime(timeString);
        Integer minutes = getMinutesFromTime(timeString);

        // Covers strings that have a colon but do not parse, such as "10:30:00" with three parts
        // or "1a:30", by switching wholly to the default hour and minute.
        if (hours == null || minutes == null) {
            hours = getHourFromTime(defaultTime);
            minutes = getMinutesFromTime(defaultTime);
        }

        storeTimeCalendar.set(Calendar.HOUR_OF_DAY, hours);
        storeTimeCalendar.set(Calendar.MINUTE, minutes);
        storeTimeCalendar.set(Calendar.SECOND, 0);

        return storeTimeCalendar.getTime();
    }

    private Integer getHourFromTime(String time) {
        return getIntegerFromString(time, 0);
    }

    private Integer getMinutesFromTime(String time) {
        return getIntegerFromString(time, 1);
    }

    /**
     * Returns the numeric part at index 0 or 1 only when the text splits into exactly two pieces
     * on ':', and null otherwise or when the piece is not an integer.
     */
    private Integer getIntegerFromString(String time, int part) {
        String[] splits = time.split(":");
        if (splits.length == 2) {
            try {
                return Integer.parseInt(splits[part]);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * The reference store is the selected store's express store when express is preferred, or the
     * selected store itself when selected-store categories are enabled. Without a reference store,
     * a visible-category list or input, the same input list is returned unchanged. For example,
     * with visible [7, 3] and top-level categories 3, 5, 7 plus a subcategory 9, category 5 is
     * removed. The rest sort by index: 9 gives -1, 7 gives 0 and 3 gives 1, so the result is [9,
     * 7, 3].
     */
    public static List<Category> filterAndSortVisibleCategories(List<Category> categories) {
        Store selectedStore = null;
        List<Category> filteredCategories = null;

        if (StoreConfig.getComponent().isExpressPreferred()) {
            selectedStore = Store.selectedStore.getExpressStore();
        }else if(StoreConfig.getComponent().isSelectedStoreCategoriesEnabled()){
            selectedStore = Store.selectedStore;
        }

        if (selectedStore != null && !selectedStore.getVisibleCategories().isEmpty() && categories != null) {
            // Works on a copy so the caller's list is not modified.
            filteredCategories = new ArrayList<>(categories);

            final List<Integer> visibleCategories = selectedStore.getVisibleCategories();
            final List<Category> categoriesToRemove = new ArrayList<>();

            for (Category category : filteredCategories) {
                // Subcategories are never removed. Their ids are usually absent from the visible
                // list, so indexOf gives -1 and they sort ahead of the listed top-level
                // categories.
                if (!category.isSubCategory() && !visibleCategories.contains(category.getId())) {
                    categoriesToRemove.add(category);
                }
            }

            // Removal happens after the loop because removing while iterating with for-each would
            // throw ConcurrentModificationException.
            filteredCategories.removeAll(categoriesToRemove);

            Collections.sort(filteredCategories, (category1, category2) -> {
                int category1Index = visibleCategories.indexOf(category1.getId());
                int category2Index = visibleCategories.indexOf(category2.getId());
                return Integer.compare(category1Index, category2Index);
            });

        } else {
            filteredCategories = categories;
        }

        return filteredCategories;
    }

    /**
     * Needs a restored store with a non-blank map-stores URL, and reports error(null) immediately
     * otherwise. The response goes through parseStoresResponse, so it must carry a "stores" array,
     * and it also overwrites the StoreConfig settings that parser sets. A body that fails to parse
     * reaches cb.run as an empty list rather than as an error.
     */
    public static void getMapStores(final Context context, final ErrorArgRunner cb) {
        final Store store = Store.restore(context);

        if (store != null && !isBlank(store.getMapStoresUrl())) {
            VtexApi.fetchMapStores(store, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cb.error(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read fully into a string before parsing; it is closed only after
                    // the callback returns.
                    String responseString = response.body().string();
                    ArrayList<Store> storeList = Store.parseStoresResponse(responseString);
                    cb.run(storeList);
                    response.body().close();
                }
            });
        } else {
            cb.error(null);
        }
    }

    /**
     * Searches only the in-memory cache and triggers no loading, so it returns null before any
     * list has been parsed. The first store whose sales channel equals sc wins.
     */
    public static Store findStoreBySalesChannel(String sc) {
        Store storeFound = null;
        for (int i = 0; i < storesCache.size() && storeFound == null; i++) {
            if (storesCache.get(i).getSalesChannel().equals(sc))
                storeFound = Store.storesCache.get(i);
        }
        return storeFound;
    }

    /**
     * On a null list the two-argument run(true, true) is invoked instead of run with a store.
     * Otherwise the first store that has ecommerce and whose zip list contains
     * String.valueOf(postalCode) is returned, or null if none matches; for example 1234 is
     * searched as "1234".
     */
    public static void getStoreByPostalCode(final Context context, final int postalCode, final ErrorArgRunner cb) {
        getStores(context, new ErrorArgRunner() {
            @Override
            public void run(Object object) {
                if (object == null) {
                    cb.run(true, true);
                } else {
                    String postalCodeToSearch = String.valueOf(postalCode);
                    ArrayList<Store> storeList = (ArrayList<Store>) object;
                    Store targetStore = null;

                    for (int i = 0; i < storeList.size() && targetStore == null; i++) {
                        if (storeList.get(i).hasEcommerce() && storeList.get(i).getZips().contains(postalCodeToSearch))
                            targetStore = storeList.get(i);
                    }
                    cb.run(targetStore);
                }
            }

            @Override
            public void run(Object o, Object o2) {

            }

            @Override
            public void error(Object object) {
                cb.error(null);
            }
        });
    }

    /**
     * Unlike restore, this ignores the age and version of the saved list, so it can report true
     * while restore returns null.
     */
    public static boolean hasStore(Context context) {
        return selectedStore != null || !isBlank(context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE).getString(PREFS_STORE, ""));
    }

    /**
     * Resolves the selected store through the application context and gives false when none can be
     * restored.
     */
    public static boolean isLocationInStoreArea(Location location) {
        final Context context = CustomApplication.getInstance().getApplicationContext();

        Store selected = Store.restore(context);

        return selected != null && isLocationInStoreArea(location, selected);
    }

    public static boolean isLocationInStoreArea(Location location, Store selected) {
        return location != null && isLocationInStoreArea(location.getLatitude(), location.getLongitude(), selected);
    }

    /**
     * selected must be non-null. The point is tested against each polygon in turn until one
     * contains it. Passing false to PolyUtil.containsLocation treats polygon edges as rhumb lines,
     * not great-circle segments.
     */
    public static boolean isLocationInStoreArea(final double lat, final double lng, final Store selected) {
        boolean result = false;
        if (selected.polygons != null) {
            for (int i = 0; i < selected.polygons.size() && !result; i++) {
                result = PolyUtil.containsLocation(lat, lng, StorePolygon.getCoordinates(selected.polygons.get(i)), false);
            }
        }
        return result;
    }

    /**
     * Tries three sources in order. The in-memory cache is used only while the saved data is still
     * valid, so an expired day forces a reload even with a filled cache. Next comes the saved list
     * re-parsed, and last the network.
     */
    private static void getStoreEndPoint(final Context context, final ErrorArgRunner cb) {
        if (storesCache != null && !storesCache.isEmpty() && isStoresDataValid(context)) {
            cb.run(storesCache);
        } else {
            ArrayList<Store> storesList = restoreList(context);
            if (storesList != null && !storesList.isEmpty())
                cb.run(storesList);
            else
                getStoresFromNetwork(context, cb);
        }
    }

    /**
     * With promotions enabled, the store list is produced only after promotions load. A promotion
     * error or an unauthorized response ends in cb.error(null) and no stores are returned.
     */
    public static void getStores(final Context context, final ErrorArgRunner cb) {
        if (FeatureFlags.promotionsEnabled) {
            PromotionService promotionCache = PromotionService.getInstance(context);
            promotionCache.loadPromotions(new ResponseCallback<List<Promotion>>() {
                @Override
                public void onResponse(List<Promotion> result) {
                    getStoreEndPoint(context, cb);
                }

                @Override
                public void onUnauthorized() {
                    // Routes unauthorized into onError with a localised message so that it is
                    // logged and reported the same way.
                    onError(context.getString(R.string.errorOccurred));
                }

                @Override
                public void onError(String error) {
                    Log.logDebug("LOG_ERROR_PROMOTION", error);
                    cb.error(null);
                }
            });
        } else {
            getStoreEndPoint(context, cb);
        }
    }

    /**
     * Returns null when the saved data is stale or from another version. Otherwise it re-parses
     * the saved string and replaces storesCache; an empty string parses to an empty list, so the
     * caller then goes to the network.
     */
    private static ArrayList<Store> restoreList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STORES_LIST, Context.MODE_PRIVATE);
        String storeList = prefs.getString(PREFS_STORES_LIST, "");
        return isStoresDataValid(context) ? setStores(storeList) : null;
    }

    /**
     * Valid only when the saved version equals the configured one and fewer than 86400 seconds
     * have passed. For example, saved at 1000000 s the list is valid at 1086399 s and stale at
     * 1086400 s. A list that was never saved has date 0 and fails the age check.
     */
    private static boolean isStoresDataValid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_STORES_LIST, Context.MODE_PRIVATE);
        long storesSaveDate = sharedPreferences.getLong(PREFS_STORES_DATE, 0);
        long nowSeconds = new DateTime().getMillis()/1000;

        return sharedPreferences.getLong(PREFS_VERSION, 0) == StoreConfig.getComponent().getStoresVersion() &&  nowSeconds-storesSaveDate<ONE_DAY_SECONDS;
    }

    /**
     * Returns the cache instance itself, so callers that change the returned list change the
     * cache.
     */
    private static ArrayList<Store> setStores(String listResponse) {
        storesCache = parseStoresResponse(listResponse);
        return storesCache;
    }

    /**
     * The raw response is saved before it is parsed, so the saved copy and its timestamp are
     * written even when parsing yields no stores.
     */
    private static void getStoresFromNetwork(final Context context, final ErrorArgRunner cb) {
        VtexApi.getAppSettings(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.error(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                saveList(context, responseString);
                ArrayList<Store> storeList = setStores(responseString);
                cb.run(storeList);
                response.body().close();
            }
        });
    }

    /**
     * Besides building the list, this applies the app-level settings to StoreConfig on every call,
     * including when re-parsing the saved list. Colour fields are applied only when non-empty. A
     * JSONException is logged: settings already applied stay, and the stores parsed before the
     * failure are still returned, so a response without "stores" gives an empty list.
     */
    public static ArrayList<Store> parseStoresResponse(String response) {
        ArrayList<Store> files = new ArrayList<>();

        try {
            JSONObject responseObject = new JSONObject(response);

            //APP SETTINGS
            StoreConfig.getComponent().setWhiteLabelStores(responseObject.optBoolean("whiteLabelStores", false));
            StoreConfig.getComponent().setAddToCartUrl(responseObject.optString("addToCartUrl", ""));
            StoreConfig.getComponent().setProviderSearch(responseObject.optString("providerSearch", ""));
            StoreConfig.getComponent().setLocationSource(responseObject.optString("locationSource", ""));

            String textCucardaColor = responseObject.optString("text_cucardar_color", "");
            if (!StringUtils.isEmpty(textCucardaColor)) {
                int color = android.graphics.Color.parseColor(textCucardaColor);
                StoreConfig.getComponent().setCucardaTextColor(color);
            }

            String backgroundCucardaColor = responseObject.optString("background_cucarda_color", "");
            if (!StringUtils.isEmpty(backgroundCucardaColor)) {
                int color = android.graphics.Color.parseColor(backgroundCucardaColor);
                StoreConfig.getComponent().setCucardaBackgroundColor(color);
            }

            String textPhoneCucardaColor = responseObject.optString("phone_text_color", "");
            if (!StringUtils.isEmpty(textPhoneCucardaColor)) {
                int color = android.graphics.Color.parseColor(textPhoneCucardaColor);
                StoreConfig.getComponent().setPhoneTextColor(color);
            }

            String backgroundPhoneCucardaColor = responseObject.optString("phone_background_color", "");
            if (!StringUtils.isEmpty(backgroundPhoneCucardaColor)) {
                int color = android.graphics.Color.parseColor(backgroundPhoneCucardaColor);
                StoreConfig.getComponent().setPhoneBackgroundColor(color);
            }

            //STORES
            JSONArray storesArray = responseObject.getJSONArray("stores");
            for (int i = 0; i < storesArray.length(); i++) {
                JSONObject storesArrayJSONObject = storesArray.getJSONObject(i);
                Store storeData = new Store();
                parseStoreDataFromJSONObject(storeData, storesArrayJSONObject);
                // Nested "expressStores" are read only when the parent's express flag is on. Each
                // child is then marked express whatever its own flag says.
                if (storeData.isExpressModeEnabled()) {
                    JSONArray expressStoresArray = storesArrayJSONObject.optJSONArray("expressStores");
                    for (int j = 0; expressStoresArray != null && j < expressStoresArray.length(); j++) {
                        Store expressStoreData = new Store();
                        parseStoreDataFromJSONObject(expressStoreData, expressStoresArray.getJSONObject(j));
                        expressStoreData.expressModeEnabled = true;
                        storeData.expressStores.add(expressStoreData);
                    }
                }
                files.add(storeData);
            }
        } catch (JSONException ex) {
            Log.logMain(ex.getMessage());
        }
        return files;
    }

    /**
     * Fills a store from the server's field names. Some keys are PREFS_* constants and some are
     * literals such as "SC", "timetable", "Map_Stores" and "hostname". org.json's optString
     * without a fallback returns "" for a missing key, so the string setters never get null here,
     * including setBaseUrl.
     */
    private static void parseStoreDataFromJSONObject(Store store, JSONObject object) throws JSONException {
        //ID AND SC
        store.setSalesChannel(object.optString("SC",object.optString(PREFS_STORE_SC, "")));
        store.setRegionId(object.optString(PREFS_STORE_REGION_ID, ""));
        store.setCountry(object.optString(PREFS_STORE_COUNTRY, ""));
        store.setId(object.optString("id"));

        //GEO POINT
        store.setLatitude(object.optDouble("latitude"));
        store.setLongitude(object.optDouble("longitude"));

        //ADRESS
        store.setState(object.optString(PREFS_STORE_STATE, ""));
        store.setCity(object.optString(PREFS_STORE_CITY, ""));

        //DATA ASIDE
        store.setName(object.optString("name"));
        store.setPhone(object.optString("phone"));
        store.setSchedule(object.optString("timetable"));
        store.setAddress(object.optString("address"));
        // A missing pickup flag means pickup is available, whereas a missing ecommerce flag means
        // it is not.
        store.setPickup(object.optBoolean(PREFS_STORE_PICKUP, true));
        store.setEcommerce(object.optBoolean(PREFS_STORE_E_COMMERCE, false));
        // "zip" takes priority, and uppercase "ZIP" is the fallback.
        store.setZipCode(object.optString("zip", object.optString("ZIP","")));
        store.setZips(AppUtils.toList(object.optJSONArray("ZIPList")));
        store.setExpressModeEnabled(object.optBoolean("ExpressModeEnabled"));
        store.setWhiteLabel(object.optString("whitelabel"));
        store.setHomeCollectionsUrl(object.optString("homeCollectionsUrl"));
        store.setStartTime(object.optString("startTime"));
        store.setEndTime(object.optString("endTime"));
        store.setBannersPlatform(object.optString(PREFS_STORE_BANNER_PLATFORM));
        store.setFacebookUrl(object.optString(PREFS_STORE_FACEBOOK_URL));
        store.setBaseUrl(object.optString(PREFS_STORE_BASE_URL));
        store.setCurrency(object.optString(PREFS_STORE_CURRENCY));
        store.setStoreName(object.optString(PREFS_STORE_STORENAME));
        store.setCopyrightLabel(object.optString(PREFS_STORE_COPYRIGHT_LABEL));
        store.setMapStoresUrl(object.optString("Map_Stores"));
        store.setCategoriesUrl(object.optString(PREFS_STORE_CATEGORIES_URL));
        store.setWebsiteUrl(object.optString(PREFS_STORE_WEBSITE_URL));
        store.setHostname(object.optString("hostname"));
        store.setProductsWithoutTaxesEnabled(object.optBoolean("productsWithoutTaxesEnabled"));

        //POLYGON LIST
        List<StorePolygon> polygonsList = new ArrayList<>();
        JSONArray polygonsJSON = object.optJSONArray("polygons");
        for (int j = 0; polygonsJSON != null && j < polygonsJSON.length(); j++) {
            JSONArray polygonArray = polygonsJSON.getJSONArray(j);
            List<LatLng> coordinatesList = new ArrayList<>();
            for (int l = 0; polygonArray != null && l < polygonArray.length(); l++) {
                JSONArray coordinateArray = polygonArray.getJSONArray(l);
                // Each coordinate pair is read as [longitude, latitude]. For example [-58.4,
                // -34.6] becomes LatLng(-34.6, -58.4).
                LatLng coordinates = new LatLng(coordinateArray.getDouble(1), coordinateArray.getDouble(0));
                coordinatesList.add(coordinates);
            }
            StorePolygon polygon = new StorePolygon(coordinatesList);
            polygonsList.add(polygon);
        }
        store.polygons = polygonsList;

        List<Integer> visibleCategories = new ArrayList<>();
        JSONArray categories = object.optJSONArray("categoryTreeIds");
        for (int k = 0; categories != null && k < categories.length(); k++) {
            visibleCategories.add(categories.getInt(k));
        }
        // With no category ids the list stays as it was, empty for a new Store, which
        // filterAndSortVisibleCategories treats as no filtering.
        if (!visibleCategories.isEmpty())
            store.setVisibleCategories(visibleCategories);
    }

    /**
     * Returns the in-memory selection when present. Otherwise it rebuilds from preferences, but
     * only while the saved store list is valid, so a stale list makes this return null even if a
     * store was saved. On a JSON failure, such as nothing saved, it logs, returns null and leaves
     * selectedStore null.
     */
    public static Store restore(Context context) {
        if (selectedStore != null) {
            return selectedStore;
        } else if (isStoresDataValid(context)) {
            JSONObject responseObject;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
            String store = prefs.getString(PREFS_STORE, "");
            Store storeChecked = null;
            try {
                responseObject = new JSONObject(store);
                Store storeData = new Store();
                restoreStoreDataFromJSONObject(storeData, responseObject);
                // The saved express id is compared with each restored child. On a match the static
                // id is set and the crash reporter is keyed to that child.
                String expressStoreId = prefs.getString(PREFS_EXPRESS_STORE_ID, null);
                if (storeData.isExpressModeEnabled()) {
                    JSONArray expressStoresArray = responseObject.optJSONArray("express_stores");
                    for (int j = 0; expressStoresArray != null && j < expressStoresArray.length(); j++) {
                        Store expressStoreData = new Store();
                        restoreStoreDataFromJSONObject(expressStoreData, expressStoresArray.getJSONObject(j));
                        storeData.expressStores.add(expressStoreData);
                        if (expressStoreData.getId().equals(expressStoreId)) {
                            selectedExpressStoreId = expressStoreId;
                            CrashReporter.setStoreKey(expressStoreData);
                        }
                    }
                }
                // When no express store is selected, the crash-report key is the main store.
                if (selectedExpressStoreId == null) {
                    CrashReporter.setStoreKey(storeData);
                }
                storeChecked = storeData;
                selectedStore = storeChecked;
            } catch (JSONException ex) {
                Log.logMain("Restore: " + ex.getMessage());
            }
            return storeChecked;
        } else {
            return null;
        }
    }

    /**
     * Reads the format written by addStoreDataToJSONObject. Name and sales channel use getString,
     * so if either is missing the JSONException aborts the whole restore.
     */
    private static void restoreStoreDataFromJSONObject(Store store, JSONObject object) throws JSONException {
        Gson gson = new Gson();
        //ID AND SC
        store.setName(object.getString(PREFS_STORE_NAME));
        store.setSalesChannel(object.getString(PREFS_STORE_SC));
        store.setId(object.optString(PREFS_STORE_ID, null));
        store.setZipCode(object.optString(PREFS_STORE_ZIP, object.optString("ZIP")));

        //GEO POINT
        store.setLatitude(object.optDouble(PREFS_STORE_LATITUDE, 0.0));
        store.setLongitude(object.optDouble(PREFS_STORE_LONGITUDE, 0.0));

        //EXPRESS POLYGONS
        store.setRegionId(object.optString(PREFS_STORE_REGION_ID));
        store.setCountry(object.optString(PREFS_STORE_COUNTRY));
        store.expressModeEnabled = object.optBoolean(PREFS_STORE_EXPRESS);

        // A missing key gives "" from optString, Gson returns null for empty input, and the store
        // then gets an empty polygon list.
        StorePolygon[] polygonsList = gson.fromJson(object.optString(PREFS_STORE_POLYGONS), StorePolygon[].class);
        // Arrays.asList gives a fixed-size list backed by the array.
        store.polygons = polygonsList != null ? Arrays.asList(polygonsList) : new ArrayList<>();

        //DATA ASIDE
        store.setPhone(object.optString(PREFS_STORE_PHONE));
        store.setSchedule(object.optString(PREFS_STORE_SCHEDULE));
        store.setAddress(object.optString(PREFS_STORE_ADDRESS));
        store.setState(object.optString(PREFS_STORE_STATE));
        store.setCity(object.optString(PREFS_STORE_CITY));
        store.setPickup(object.optBoolean(PREFS_STORE_PICKUP));
        store.setEcommerce(object.optBoolean(PREFS_STORE_E_COMMERCE));
        store.setWhiteLabel(object.optString(PREFS_STORE_WHITELABEL));
        store.setHomeCollectionsUrl(object.optString(PREFS_STORE_HOME_COLLECTIONS));
        store.setStartTime(object.optString(PREFS_STORE_START_TIME));
        store.setEndTime(object.optString(PREFS_STORE_END_TIME));
        store.setBannersPlatform(object.optString(PREFS_STORE_BANNER_PLATFORM));
        store.setFacebookUrl(object.optString(PREFS_STORE_FACEBOOK_URL));
        store.setBaseUrl(object.optString(PREFS_STORE_BASE_URL));
        store.setCurrency(object.optString(PREFS_STORE_CURRENCY));
        store.setStoreName(object.optString(PREFS_STORE_STORENAME));
        store.setCopyrightLabel(object.optString(PREFS_STORE_COPYRIGHT_LABEL));
        store.setMapStoresUrl(object.optString(PREFS_STORE_MAP_STORES_URL));
        store.setCategoriesUrl(object.optString(PREFS_STORE_CATEGORIES_URL));
        store.setWebsiteUrl(object.optString(PREFS_STORE_WEBSITE_URL));
        store.setHostname(object.optString(PREFS_STORE_ORDER_HOSTNAME_FILTER));
        store.setProductsWithoutTaxesEnabled(object.optBoolean(PREFS_STORE_PRODUCTS_WITHOUT_TAXES));


        // Accepts the zips either as a real JSON array or as the Gson string that
        // addStoreDataToJSONObject writes.
        ArrayList<String> zips = new ArrayList<>();
        JSONArray zipArray = object.optJSONArray(PREFS_STORE_ZIPS);
        if (zipArray != null) {
            zips.addAll(AppUtils.toList(zipArray));
        } else {
            String[] sorted_list = gson.fromJson(object.optString(PREFS_STORE_ZIPS), String[].class);

            if (sorted_list != null)
                zips.addAll(Arrays.asList(sorted_list));
        }
        store.setZips(zips);

        Integer[] categories = gson.fromJson(object.optString(PREFS_STORE_VISIBLE_CATEGORIES), Integer[].class);
        if (categories != null)
            store.setVisibleCategories(Arrays.asList(categories));
    }

    /**
     * Serialises the store, with its express children only when its express mode is on, and makes
     * it the selection. Any earlier express choice is cleared in memory and in preferences. commit
     * writes synchronously.
     */
    public static void save(Store store, Context context) {
        JSONObject response = new JSONObject();

        try {
            addStoreDataToJSONObject(store, response);
            if (store.isExpressModeEnabled()) {
                JSONArray expressStoresList = new JSONArray();
                for (Store expressStoreChild : store.getExpressStores()) {
                    JSONObject expressStoreObject = new JSONObject();
                    addStoreDataToJSONObject(expressStoreChild, expressStoreObject);
                    expressStoresList.put(expressStoreObject);
                }
                response.put(PREFS_STORE_EXPRESS_STORES, expressStoresList);
            }
            selectedExpressStoreId = null;
            selectedStore = store;
            CrashReporter.setStoreKey(selectedStore);
        } catch (JSONException ignored) {
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_STORE, response.toString());
        // Putting null for a key in SharedPreferences.Editor removes it, so restore then reads the
        // default null.
        editor.putString(PREFS_EXPRESS_STORE_ID, null);
        editor.commit();
    }

    /**
     * A null argument clears the choice. The crash-report key follows the express store, else the
     * selected store. If neither exists, restore is called, which sets the key itself when it
     * finds a saved store.
     */
    public static void saveExpressStore(Store expressStore, Context context) {
        selectedExpressStoreId = expressStore != null ? expressStore.getId() : null;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_EXPRESS_STORE_ID, selectedExpressStoreId);
        editor.commit();
        Store store = expressStore != null ? expressStore : selectedStore;
        if (store == null) {
            Store.restore(context);
        } else {
            CrashReporter.setStoreKey(store);
        }
    }

    /**
     * Saves the raw response with the current time in seconds and the current stores version.
     * These two values make isStoresDataValid pass for the next day, and a null context saves
     * nothing.
     */
    public static void saveList(Context context, String stores) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_STORES_LIST, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_STORES_LIST, stores);

        long currentSeconds = new DateTime().getMillis()/1000;
        editor.putLong(PREFS_STORES_DATE, currentSeconds);
        editor.putLong(PREFS_VERSION, StoreConfig.getComponent().getStoresVersion());
        editor.commit();
    }

    public String getSalesChannel() {
        return salesChannel;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    /**
     * A blank phone reads as "-", and since save writes through this getter, a restored store
     * holds "-" rather than blank.
     */
    public String getPhone() {
        return isBlank(phone) ? "-" : phone;
    }

    /**
     * Same rule as getPhone: a blank schedule reads as "-" and is saved that way.
     */
    public String getSchedule() {
        return isBlank(schedule) ? "-" : schedule;
    }

    public String getAddress() {
        return address;
    }

    public boolean hasPickup() {
        return pickup;
    }

    public boolean hasEcommerce() {
        return ecommerce;
    }

    public ArrayList<String> getZips() {
        return zips;
    }

    public String getWhitelabel() {
        return whitelabel;
    }

    private void setWhiteLabel(String whiteLabel) {
        this.whitelabel = whiteLabel;
    }

    public String getZipCode() {
        return zipCode;
    }

    public boolean isExpressModeEnabled() {
        return expressModeEnabled;
    }

    public String getHomeCollectionsUrl() {
        return homeCollectionsUrl;
    }

    /**
     * Open only with express mode on and when the current time is strictly after today's start and
     * before today's end. With the defaults 09:00 and 21:00, 12:00 is open, while exactly
     * 09:00:00.000 and 21:00 are closed.
     */
    public boolean isExpressStoreOpen() {
        return isExpressModeEnabled() && new Date().after(getStoreTime(startTime, DEFAULT_EXPRESS_STORE_WORKING_HOURS_START)) && new Date().before(getStoreTime(endTime, DEFAULT_EXPRESS_STORE_WORKING_HOURS_END));
    }


    public List<Integer> getVisibleCategories() {
        return visibleCategories;
    }

    /**
     * Copies into the final list, keeping one list instance for the object's lifetime.
     */
    private void setVisibleCategories(List<Integer> visibleCategories) {
        this.visibleCategories.clear();
        this.visibleCategories.addAll(visibleCategories);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBannersPlatform() {
        return bannersPlatform;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getHostname() {
        return hostname;
    }

    public String getMapStoresUrl() {
        return mapStoresUrl;
    }

    private void setId(String id) {
        this.id = id;
    }

    public void setSalesChannel(String salesChannel) {
        this.salesChannel = salesChannel;
    }

    private void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    private void setExpressModeEnabled(boolean expressModeEnabled) {
        this.expressModeEnabled = expressModeEnabled;
    }

    private void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    private void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setState(String state) {
        this.state = state;
    }

    private void setEcommerce(boolean ecommerce) {
        this.ecommerce = ecommerce;
    }

    private void setZips(ArrayList<String> zips) {
        this.zips = zips;
    }

    private void setHomeCollectionsUrl(String homeCollectionsUrl) {
        this.homeCollectionsUrl = homeCollectionsUrl;
    }

    private void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    private void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    private void setBannersPlatform(String bannersPlatform) {
        this.bannersPlatform = bannersPlatform;
    }

    private void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    private void setBaseUrl(String baseUrl) {
        // Removes one trailing slash, so "a/" becomes "a" and "a//" becomes "a/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, (baseUrl.length() - 1)) : baseUrl;
    }

    private void setCurrency(String currency) {
        this.currency = currency;
    }

    private void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getCopyrightLabel() {
        return copyrightLabel;
    }

    private void setCopyrightLabel(String copyrightLabel) {
        this.copyrightLabel = copyrightLabel;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    private void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    private void setHostname(String hostname) {
        this.hostname = hostname;
    }

    private void setMapStoresUrl(String mapStoresUrl) {
        this.mapStoresUrl = mapStoresUrl;
    }

    private void setCategoriesUrl(String categoriesUrl) {
        this.categoriesUrl = categoriesUrl;
    }

    public String getCategoriesUrl() {
        return categoriesUrl;
    }

    private void setProductsWithoutTaxesEnabled(boolean productsWithoutTaxesEnabled) {
        this.productsWithoutTaxesEnabled = productsWithoutTaxesEnabled;
    }

    public boolean isProductsWithoutTaxesEnabled() {
        return productsWithoutTaxesEnabled;
    }

    /**
     * Returns null when there are no polygons, and otherwise the bounding rectangle of the first
     * polygon's points only.
     */
    public RectangularBounds getRectangularBounds() {
        if (polygons.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> polygonCoordinates = StorePolygon.getCoordinates(polygons.get(0));
        for (LatLng latLng : polygonCoordinates) {
            builder.include(latLng);
        }
        return RectangularBounds.newInstance(builder.build());
    }

    /**
     * Returns the live list, so changes made by callers affect this store.
     */
    public List<Store> getExpressStores() {
        return expressStores;
    }

    /**
     * Searches the children for the id stored in selectedExpressStoreId, which is shared by every
     * Store instance, and stops at the first match.
     */
    public Store getExpressStore() {
        Store expressStorefound = null;
        for (int j = 0; j < this.expressStores.size() && expressStorefound == null; j++) {
            if (this.expressStores.get(j).getId().equals(selectedExpressStoreId))
                expressStorefound = this.expressStores.get(j);
        }
        // Uses the express store whose id equals the selected one, otherwise the first express
        // store, and this store when there are no express stores.
        return expressStorefound != null ? expressStorefound : (this.expressStores.isEmpty() ? this : this.expressStores.get(0));
    }


    /**
     * Store Polygon object
     */
    private static class StorePolygon {
        /**
         * Gson writes and reads this field by name in the saved JSON, so renaming it stops
         * restoreStoreDataFromJSONObject from recovering saved polygons.
         */
        private final List<LatLng> coordinates;

        StorePolygon(List<LatLng> coordinates) {
            this.coordinates = coordinates;
        }

        /**
         * Static accessor used by the outer class to reach a polygon's point list.
         */
        static List<LatLng> getCoordinates(StorePolygon polygon) {
            return polygon.coordinates;
        }
    }

    /**
     * Compares only latitude, longitude, name and id, and every other field is ignored.
     * Double.compare counts NaN as equal to NaN but 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Store store = (Store) o;
        if (Double.compare(store.getLatitude(), getLatitude()) != 0) {
            return false;
        }
        if (Double.compare(store.getLongitude(), getLongitude()) != 0) {
            return false;
        }
        if (getName() != null ? !getName().equals(store.getName()) : store.getName() != null) {
            return false;
        }
        return getId() != null ? getId().equals(store.getId()) : store.getId() == null;
    }

    /**
     * Hashes the same four fields as equals, folding each coordinate's 64-bit pattern into 32 bits
     * by XORing its high and low halves.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(getLatitude());
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getLongitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }
}
