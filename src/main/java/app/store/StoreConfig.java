/*
 * Holds one store's configuration: endpoints, paging sizes, locale, feature flags, colors and
 * currency settings, and carries it between Android components by writing every field to a Parcel
 * and reading it back in the same order. The Parcel constructor and writeToParcel() must stay in
 * lockstep, field for field and type for type. Subclasses supply getEnvironment() and
 * formatCurrency(). The first steers the URL getters between production and test values, and the
 * second formats prices, including in convertPrice() when no converter is set. The express
 * preference is the one value kept outside the object: isExpressPreferred() loads it lazily from
 * the app's private "config" SharedPreferences, and toggleExpress() writes it back. The shared
 * instance is reached through getComponent() via the application singleton.
 */
package app.store;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import app.service.ApiClient;
import app.api.AppUtils;
import app.api.EmptyTextViewListener;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.currency.CurrencyConverter;
import com.dalnetia.vtex.models.Store;

import app.contracts.TextViewListener;
import app.contracts.ValueRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract, with both constructors protected, so only subclasses create instances. They set values
 * through the protected setters and must implement getEnvironment() and formatCurrency().
 */
public abstract class StoreConfig implements Parcelable {
    private ApiClient apiClient;
    /**
     * pageSize is also what getStoresVersion() returns, so setPageSize() changes that reported
     * version too. Both values are parceled as longs.
     */
    private long pageSize = 2L, pageNumber = 1L;
    /**
     * Default locale until a subclass calls setLocale(). It travels through the parcel with
     * writeSerializable as a serialized Locale.
     */
    private Locale locale = new Locale("es", "AR");
    /**
     * Default coordinates. No setter is declared here, so only the initializer and the Parcel
     * constructor give these fields values.
     */
    private double latitude = -37.3268222, longitude = -61.2157049;
    private Store store = null;
    /**
     * These strings start as "" rather than null, so their getters return an empty string on a
     * fresh instance. After unparceling they hold whatever writeString stored, which is null if
     * null was written.
     */
    private String name = "", title = "", category = "", brand = "", zipCode = "", country = "", assetsUrl = "",
            testAssetsUrl = "", filterText = "", imageUrl = "", cookie = "", searchQuery = "", address = "",
            region = "", nick = "", keyword = "", sessionKey = "", vendor = "", tag = "", apiUrl = "",
            testApiUrl = "", imageBaseUrl = "", testImageBaseUrl = "", cdnUrl = "", testCdnUrl = "",
            searchUrl = "", testSearchUrl = "", checkoutUrl = "", shippingUrl = "", timeZoneOffset = "-03:00";
    private double searchRadius = 10.0;
    /**
     * maxItems and defaultItems are the fallbacks that getMaxItemsPerPage() and
     * getDefaultItemsPerPage() use while their overrides, maxPerPage and minPerPage, stay at 0.
     */
    private int pageLimit = 10, maxItems = 999, defaultItems = 600, itemCount = 0, quantity = 0,
            reviewCount = 0, stockCount = 0, rating = 0, limit = 0, maxPerPage = 0, minPerPage = 0,
            resultCount = 0, totalCount = 0, offset = 0, retries = 0;
    /**
     * Plain flags, each written as a 1 or 0 int in writeToParcel() and turned back into a boolean
     * with == 1 when read.
     */
    private boolean taxIncluded = true, pricesVisible = true, staging = false, guest = false, checkoutOpen = false,
            sortedByPrice = false, autoCart = false, cacheEnabled = false, refreshEnabled = true;
    /**
     * Unlike the other strings these start as null, so getSku(), getProductType() and
     * getPromoCode() can return null on a fresh instance.
     */
    private String sku = null, productType = null, ruleId = null;
    /**
     * Default filter names. addFilterName() appends without checking for duplicates, and
     * getFilterNames() hands out copies. The Parcel constructor replaces this list with a new one
     * holding only the written names.
     */
    private List<String> filterNames = new ArrayList<>(Arrays.asList("Descuento Asociados",
            "Precio Legal", "Producto pesable", "Multiplicador", "Minicart Suggestions", "catTotem", "subcatTotem"));
    private List<Integer> ids = new ArrayList<>();
    private List<String> selectedItems = new ArrayList<>();
    /**
     * Null until setCurrencyConverter() is called; while null, convertPrice() always formats
     * locally through formatCurrency().
     */
    private CurrencyConverter currencyConverter;
    private String currencyFrom = "", currencyTo = "";
    /**
     * Starts as a DefaultOption instance. It is parceled with writeSerializable, so whatever
     * object it holds at write time must be Serializable.
     */
    private DashValue analytics = new DefaultOption();
    /**
     * postalCode starts non-empty, so hasPostalCode() is true on a fresh instance. queryParams
     * starts empty, so appendQueryParams() returns URLs unchanged until setQueryParams() sets a
     * value.
     */
    private String postalCode = "11600", queryParams = "", checkoutEvent = "begin_checkout";
    private TextViewListener repository = new EmptyTextViewListener();
    private String sortBy = "OrderByTopSaleDESC";
    private boolean searchByCategory = false;
    private String version = "1";
    private boolean tutorialShown = true, locationOverride = false, defaultStore = false, bundled = false,
            defaultMode = true;
    /**
     * Final, so the Parcel constructor must clear and refill this list in place rather than assign
     * a new one.
     */
    private final List<String> tags = new ArrayList<>();
    private boolean expressEnabled = false;
    /**
     * Boxed so that null can mean "not yet read from preferences". isExpressPreferred() fills it
     * on first call, and the Parcel constructor sets it directly, which skips that read.
     */
    private Boolean expressPreferred;
    private boolean expressMode = false, couponVisible = false, highlighted = false, skipVerify = false,
            smartSearch = false, secure = false, stickyHeader = false;
    /**
     * getStores() returns this live list, not a copy, so changes made by one caller are seen by
     * every holder of this instance.
     */
    private final ArrayList<Store> stores = new ArrayList<>();
    private boolean priceCached = false;
    private int minQuantity = 0, maxQuantity = 0;
    private boolean syncEnabled = false, splitPayment = false, giftCard = false;
    /**
     * Starts as the marker value that hasSortOrder() treats as unset.
     */
    private String sortOrder = "--1";
    private boolean searchBoxVisible = true, simpleCart = false, authenticated = false, multiCurrency = false,
            priceVisible = false, offlineReady = true, quickAdd = false, debugLogging = false, cartEnabled = false,
            largeText = false;
    /**
     * Parceled as a long. No setter is declared here, so only the initializer and the Parcel
     * constructor set it.
     */
    private long syncInterval = 86400000L;
    private boolean checkoutEnabled = false, searchFilter = false, priceFormatted = false, retryEnabled = false,
            verified = false, emailOptIn = false, devMode = false, betaMode = false, offerEnabled = false,
            offlineMode = false;
    /**
     * Exposed through getNavigationHook() and parceled with writeSerializable, so the object it
     * holds must be Serializable at write time.
     */
    private ActionHandler session = new NoOpActionHandler();
    private boolean favoritesEnabled = false, wishlistEnabled = false, trackingEnabled = false,
            couponEnabled = false, notifyEnabled = false, orderLocked = false, rememberSession = true,
            animated = true, skipCache = true, autoRefresh = true;
    private String countryCode = "";
    private boolean discountApplied = false, useCache = false, installmentEnabled = false;
    private String marketplace = "";
    private boolean colorsEnabled = false;
    /**
     * Boxed colors, where 0 means "no color". applyTextColors() and writeToParcel() unbox them, so
     * a null passed through the public setters would throw there.
     */
    private Integer backgroundColor = 0, textColor = 0, phoneTextColor = 0, phoneBackgroundColor = 0;
    private int columnCount = 0;
    private String providerSearch = "", addToCartPath = "", locationSource = "";
    private Boolean whiteLabelStores = Boolean.FALSE;
    private String fallbackUrl = "";
    private boolean sessionCookiesEnabled = false, validCategory = false, selectedStoreCategoriesEnabled = false,
            appVersionCheckEnabled = false, storeLinkDisabled = false;

    /**
     * Returns the shared configuration held by the CustomApplication singleton, so it depends on
     * getInstance() returning the running application.
     */
    public static StoreConfig2 getComponent() {
        return CustomApplication.getInstance().getConfig();
    }

    /**
     * Gives every new config a Store with sales channel "1" and an empty region id, so getStore()
     * is non-null before any parcel round trip.
     */
    protected StoreConfig() {
        store = new Store();
        store.setSalesChannel("1");
        store.setRegionId("");
        zipCode = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them; a mismatch shifts every later
     * value. apiClient, offset, retries, repository and stores are not in the parcel and keep their
     * initializer values.
     */
    protected StoreConfig(Parcel in) {
        pageSize = in.readLong();
        pageNumber = in.readLong();
        // readSerializable returns Object, so each serialized field is cast back to its declared
        // type here and again for store, currencyConverter, analytics and session.
        locale = (Locale) in.readSerializable();
        latitude = in.readDouble();
        longitude = in.readDouble();
        store = (Store) in.readSerializable();
        name = in.readString();
        category = in.readString();
        zipCode = in.readString();
        country = in.readString();
        assetsUrl = in.readString();
        testAssetsUrl = in.readString();
        filterText = in.readString();
        imageUrl = in.readString();
        cookie = in.readString();
        region = in.readString();
        nick = in.readString();
        keyword = in.readString();
        sessionKey = in.readString();
        apiUrl = in.readString();
        testApiUrl = in.readString();
        imageBaseUrl = in.readString();
        testImageBaseUrl = in.readString();
        cdnUrl = in.readString();
        testCdnUrl = in.readString();
        searchUrl = in.readString();
        testSearchUrl = in.readString();
        checkoutUrl = in.readString();
        shippingUrl = in.readString();
        timeZoneOffset = in.readString();
        searchRadius = in.readDouble();
        pageLimit = in.readInt();
        maxItems = in.readInt();
        defaultItems = in.readInt();
        itemCount = in.readInt();
        quantity = in.readInt();
        reviewCount = in.readInt();
        stockCount = in.readInt();
        rating = in.readInt();
        limit = in.readInt();
        maxPerPage = in.readInt();
        minPerPage = in.readInt();
        resultCount = in.readInt();
        totalCount = in.readInt();
        // Only an int of exactly 1 reads as true, which matches the 1 or 0 that writeToParcel()
        // emits for every boolean.
        taxIncluded = in.readInt() == 1;
        pricesVisible = in.readInt() == 1;
        staging = in.readInt() == 1;
        guest = in.readInt() == 1;
        checkoutOpen = in.readInt() == 1;
        sortedByPrice = in.readInt() == 1;
        autoCart = in.readInt() == 1;
        cacheEnabled = in.readInt() == 1;
        refreshEnabled = in.readInt() == 1;
        sku = in.readString();
        productType = in.readString();
        ruleId = in.readString();
        // readStringList fills an existing list, so a new empty one is created first. This drops
        // the default filter names in favour of the written ones.
        filterNames = new ArrayList<>();
        in.readStringList(filterNames);
        // Rebuilds the list that writeList() wrote, using the Integer class loader. The result is
        // a new list, not the initializer's.
        ids = in.readArrayList(Integer.class.getClassLoader());
        selectedItems = new ArrayList<>();
        in.readStringList(selectedItems);
        currencyConverter = (CurrencyConverter) in.readSerializable();
        currencyFrom = in.readString();
        currencyTo = in.readString();
        analytics = (DashValue) in.readSerializable();
        postalCode = in.readString();
        queryParams = in.readString();
        checkoutEvent = in.readString();
        sortBy = in.readString();
        searchByCategory = in.readInt() == 1;
        version = in.readString();
        tutorialShown = in.readInt() == 1;
        locationOverride = in.readInt() == 1;
        defaultStore = in.readInt() == 1;
        bundled = in.readInt() == 1;
        defaultMode = in.readInt() == 1;
        // tags is final, so it is cleared and refilled in place instead of being reassigned.
        tags.clear();
        in.readStringList(tags);
        expressEnabled = in.readInt() == 1;
        // Receives the effective value writeToParcel() wrote, which combines expressEnabled with
        // the stored preference. Because the field is now non-null, isExpressPreferred() will not
        // consult SharedPreferences for this instance.
        expressPreferred = in.readInt() == 1;
        expressMode = in.readInt() == 1;
        couponVisible = in.readInt() == 1;
        highlighted = in.readInt() == 1;
        skipVerify = in.readInt() == 1;
        smartSearch = in.readInt() == 1;
        secure = in.readInt() == 1;
        stickyHeader = in.readInt() == 1;
        priceCached = in.readInt() == 1;
        minQuantity = in.readInt();
        maxQuantity = in.readInt();
        providerSearch = in.readString();
        addToCartPath = in.readString();
        locationSource = in.readString();
        // Autoboxed into the Boolean field, so whiteLabelStores is never null after unparceling.
        whiteLabelStores = in.readInt() == 1;
        sortOrder = in.readString();
        giftCard = in.readInt() == 1;
        splitPayment = in.readInt() == 1;
        syncEnabled = in.readInt() == 1;
        brand = in.readString();
        title = in.readString();
        searchBoxVisible = in.readInt() == 1;
        simpleCart = in.readInt() == 1;
        authenticated = in.readInt() == 1;
        searchQuery = in.readString();
        address = in.readString();
        multiCurrency = in.readInt() == 1;
        priceVisible = in.readInt() == 1;
        offlineReady = in.readInt() == 1;
        quickAdd = in.readInt() == 1;
        debugLogging = in.readInt() == 1;
        cartEnabled = in.readInt() == 1;
        largeText = in.readInt() == 1;
        vendor = in.readString();
        tag = in.readString();
        syncInterval = in.readLong();
        checkoutEnabled = in.readInt() == 1;
        searchFilter = in.readInt() == 1;
        priceFormatted = in.readInt() == 1;
        retryEnabled = in.readInt() == 1;
        verified = in.readInt() == 1;
        emailOptIn = in.readInt() == 1;
        devMode = in.readInt() == 1;
        betaMode = in.readInt() == 1;
        offerEnabled = in.readInt() == 1;
        offlineMode = in.readInt() == 1;
        session = (ActionHandler) in.readSerializable();
        favoritesEnabled = in.readInt() == 1;
        wishlistEnabled = in.readInt() == 1;
        trackingEnabled = in.readInt() == 1;
        couponEnabled = in.readInt() == 1;
        notifyEnabled = in.readInt() == 1;
        orderLocked = in.readInt() == 1;
        rememberSession = in.readInt() == 1;
        animated = in.readInt() == 1;
        skipCache = in.readInt() == 1;
        autoRefresh = in.readInt() == 1;
        countryCode = in.readString();
        discountApplied = in.readInt() == 1;
        useCache = in.readInt() == 1;
        installmentEnabled = in.readInt() == 1;
        marketplace = in.readString();
        colorsEnabled = in.readInt() == 1;
        // These int reads autobox into the Integer color fields, so all four are non-null after
        // unparceling.
        backgroundColor = in.readInt();
        textColor = in.readInt();
        phoneTextColor = in.readInt();
        phoneBackgroundColor = in.readInt();
        columnCount = in.readInt();
        fallbackUrl = in.readString();
        sessionCookiesEnabled = in.readInt() == 1;
        validCategory = in.readInt() == 1;
        selectedStoreCategoriesEnabled = in.readInt() == 1;
        appVersionCheckEnabled = in.readInt() == 1;
        storeLinkDisabled = in.readInt() == 1;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasSearchQuery() {
        return !AppUtils.isBlank(searchQuery);
    }

    /**
     * Returns pageSize; no separate version field is kept.
     */
    public long getStoresVersion() {
        return pageSize;
    }

    protected void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Existing getFilterNames() results are copies, so only lists fetched after this call contain
     * the new name.
     */
    protected void addFilterName(String filterName) {
        this.filterNames.add(filterName);
    }

    public long getPageNumberValue() {
        return pageNumber;
    }

    public Locale getLocale() {
        return locale;
    }

    protected void setLocale(Locale locale) {
        this.locale = locale;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Store getStore() {
        return store;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public String getBrand() {
        return brand;
    }

    public String getCategoryValue() {
        return category;
    }

    protected void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the live list, unlike getFilterNames(), so callers' changes alter this config
     * directly.
     */
    public List<Integer> getIds() {
        return ids;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Uses the test assets URL in the alternate environment. Unlike the four URL getters below, it
     * is not blanked by express mode.
     */
    public String getAssetsUrl() {
        return isAlternateEnvironment() ? testAssetsUrl : assetsUrl;
    }

    /**
     * Checks assetsUrl itself, not what getAssetsUrl() returns. In the alternate environment this
     * can be true while testAssetsUrl is empty.
     */
    public boolean hasAssetsUrl() {
        return !AppUtils.isBlank(assetsUrl);
    }

    public String getApiUrl() {
        // Express mode is checked before the environment: with expressMode true the result is ""
        // whatever getEnvironment() returns, and otherwise the alternate environment selects the
        // test URL. The image, CDN and search getters below follow the same order.
        return isExpressMode() ? "" : isAlternateEnvironment() ? testApiUrl : apiUrl;
    }

    public String getImageBaseUrl() {
        return isExpressMode() ? "" : isAlternateEnvironment() ? testImageBaseUrl : imageBaseUrl;
    }

    public String getCdnUrl() {
        return isExpressMode() ? "" : isAlternateEnvironment() ? testCdnUrl : cdnUrl;
    }

    public String getSearchUrl() {
        return isExpressMode() ? "" : isAlternateEnvironment() ? testSearchUrl : searchUrl;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public double getSearchRadius() {
        return searchRadius;
    }

    protected void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    protected void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    /**
     * Raw maxItems, without the maxPerPage override that getMaxItemsPerPage() applies.
     */
    public int getDefaultMaxItems() {
        return maxItems;
    }

    // A non-zero override takes precedence over the default maximum
    public int getMaxItemsPerPage() {
        // Example: with maxPerPage at 0 this returns maxItems, which is 999 by default; once
        // maxPerPage holds 50 it returns 50.
        return maxPerPage == 0 ? maxItems : maxPerPage;
    }

    /**
     * Returns defaultItems directly and ignores the minPerPage override that
     * getDefaultItemsPerPage() applies.
     */
    public int getItemsPerPage() {
        return defaultItems;
    }

    // A non-zero override takes precedence over the default item count
    public int getDefaultItemsPerPage() {
        // Example: with minPerPage at 0 this returns defaultItems, which is 600 by default; with
        // minPerPage at 24 it returns 24.
        return minPerPage == 0 ? defaultItems : minPerPage;
    }

    public int getResultCount() {
        return resultCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getOffset() {
        return offset;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isTaxIncluded() {
        return taxIncluded;
    }

    /**
     * Backed by the staging flag, which is independent of getEnvironment() and
     * isAlternateEnvironment().
     */
    public boolean isTestStore() {
        return staging;
    }

    public boolean isGuest() {
        return guest;
    }

    protected void setGuest(boolean guest) {
        this.guest = guest;
    }

    public boolean isCheckoutOpen() {
        return checkoutOpen;
    }

    protected void setCheckoutOpen(boolean checkoutOpen) {
        this.checkoutOpen = checkoutOpen;
    }

    public boolean isSortedByPrice() {
        return sortedByPrice;
    }

    public boolean isCartActive() {
        return autoCart;
    }

    protected void setCartFlag(boolean autoCart) {
        this.autoCart = autoCart;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    protected void setCacheFlag(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public String getSku() {
        return sku;
    }

    public String getProductType() {
        return productType;
    }

    public String getPromoCode() {
        return ruleId;
    }

    public List<String> getFilterNames() {
        // Returns a copy, so callers may change the result without affecting this config.
        return new ArrayList<>(filterNames);
    }

    public Map<String, Integer> getHeaders() {
        // Builds a new empty mutable map on every call; no value from this config is put in it.
        return new HashMap<>();
    }

    protected void setCurrencyConverter(CurrencyConverter currencyConverter) {
        this.currencyConverter = currencyConverter;
    }

    protected void setCurrencyFrom(String currencyFrom) {
        this.currencyFrom = currencyFrom;
    }

    protected void setCurrencyTo(String currencyTo) {
        this.currencyTo = currencyTo;
    }

    public DashValue getAnalytics() {
        return analytics;
    }

    public boolean isOptional() {
        // Always false in this class.
        return false;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public boolean hasPostalCode() {
        return !AppUtils.isBlank(postalCode);
    }

    protected void setQueryParams(String queryParams) {
        this.queryParams = queryParams;
    }

    public String appendQueryParams(String url) {
        // The separator depends on whether url already contains '?'. With queryParams "a=1",
        // "/search" becomes "/search?a=1" and "/search?q=x" becomes "/search?q=x&a=1". queryParams
        // must be non-null, since isEmpty() is called on it. url must be non-null whenever
        // queryParams is non-empty, while an empty queryParams returns url unchanged, even null.
        if (!queryParams.isEmpty())
            url += (url.contains("?") ? "&" : "?") + queryParams;
        return url;
    }

    /**
     * Each subclass names its environment, and isAlternateEnvironment() compares that name to one
     * fixed value.
     */
    public abstract String getEnvironment();

    public boolean isAlternateEnvironment() {
        // The literal comes first, so a null environment gives false instead of throwing.
        return "mercaldasProd".equals(getEnvironment());
    }

    public String getCheckoutEvent() {
        return checkoutEvent;
    }

    public TextViewListener getRepository() {
        return repository;
    }

    public String getSortBy() {
        return sortBy;
    }

    public boolean isSearchByCategory() {
        return searchByCategory;
    }

    protected void setSearchByCategory(boolean searchByCategory) {
        this.searchByCategory = searchByCategory;
    }

    public String getVersion() {
        return version;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public boolean isLocationOverride() {
        return locationOverride;
    }

    public boolean isDefaultStore() {
        return defaultStore;
    }

    public boolean isBundled() {
        return bundled;
    }

    public boolean isDefaultMode() {
        return defaultMode;
    }

    protected void setDefaultMode(boolean defaultMode) {
        this.defaultMode = defaultMode;
    }

    public boolean isExpressEnabled() {
        return expressEnabled;
    }

    public boolean isExpressPreferred() {
        // On the first call, loads the preference from the private "config" preferences under key
        // "express", defaulting to false, and caches it in the field. The result is true only when
        // expressEnabled is also true, so a stored true has no effect while express is disabled.
        if (expressPreferred == null) {
            expressPreferred = CustomApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("express", false);
        }
        return expressEnabled && expressPreferred;
    }

    public void toggleExpress() {
        // Returns before touching preferences, so a stored preference is kept unchanged while
        // express is disabled.
        if (!expressEnabled)
            return;

        // isExpressPreferred() runs first so that the cached value is loaded before it is negated.
        // Because expressEnabled is true here, that call returns the preference itself.
        expressPreferred = !isExpressPreferred();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The new value therefore survives restarts without blocking the caller.
        CustomApplication.getInstance().getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("express", expressPreferred).apply();
    }

    public boolean isExpressMode() {
        return expressMode;
    }

    protected void setExpressMode(boolean expressMode) {
        this.expressMode = expressMode;
    }

    public boolean isCouponVisible() {
        return couponVisible;
    }

    protected void setCouponVisible(boolean couponVisible) {
        this.couponVisible = couponVisible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSkipVerify() {
        return skipVerify;
    }

    protected void setSkipVerify(boolean skipVerify) {
        this.skipVerify = skipVerify;
    }

    public boolean isSmartSearch() {
        return smartSearch;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isStickyHeader() {
        return stickyHeader;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public boolean isPriceCached() {
        return priceCached;
    }

    protected void setPriceCached(boolean priceCached) {
        this.priceCached = priceCached;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    protected void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isSplitPayment() {
        return splitPayment;
    }

    public boolean isGiftCard() {
        return giftCard;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    // "--1" marks an unset sort order
    public boolean hasSortOrder() {
        // Example: "" and "--1" both give false, while "price" gives true. Blankness is judged by
        // AppUtils.isBlank.
        return !AppUtils.isBlank(sortOrder) && !"--1".equals(sortOrder);
    }

    public boolean isSearchBoxVisible() {
        return searchBoxVisible;
    }

    public boolean hasSimpleCart() {
        return simpleCart;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isMultiCurrency() {
        return multiCurrency;
    }

    public boolean isPriceVisible() {
        return priceVisible;
    }

    public boolean isOfflineReady() {
        return offlineReady;
    }

    public boolean isQuickAdd() {
        return quickAdd;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public boolean isCartEnabled() {
        return cartEnabled;
    }

    protected void setLargeText(boolean largeText) {
        this.largeText = largeText;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public boolean isCheckoutEnabled() {
        return checkoutEnabled;
    }

    public boolean isSearchFilter() {
        return searchFilter;
    }

    public boolean isPriceFormatted() {
        return priceFormatted;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isVerifiedUser() {
        return verified;
    }

    public boolean isEmailOptIn() {
        return emailOptIn;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public boolean isBetaMode() {
        return betaMode;
    }

    protected void setBetaFlag(boolean betaMode) {
        this.betaMode = betaMode;
    }

    public boolean isOfferEnabled() {
        return offerEnabled;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public ActionHandler getNavigationHook() {
        return session;
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    public boolean isWishlistEnabled() {
        return wishlistEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isCouponEnabled() {
        return couponEnabled;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isOrderLocked() {
        return orderLocked;
    }

    public boolean isRememberSession() {
        return rememberSession;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isSkipCache() {
        return skipCache;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean hasCountryCode() {
        return !AppUtils.isBlank(countryCode);
    }

    public boolean isDiscountApplied() {
        return discountApplied;
    }

    public boolean isUseCacheFlag() {
        return useCache;
    }

    public boolean isInstallmentEnabledFlag() {
        return installmentEnabled;
    }

    protected void setInstallmentFlag(boolean installmentEnabled) {
        this.installmentEnabled = installmentEnabled;
    }

    public String getMarketplace() {
        return marketplace;
    }

    protected void setColorsEnabled(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
    }

    public void setCucardaBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCucardaTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public Integer getPhoneTextColor() {
        return phoneTextColor;
    }

    public Integer getPhoneBackgroundColor() {
        return phoneBackgroundColor;
    }

    public void setPhoneTextColor(Integer phoneTextColor) {
        this.phoneTextColor = phoneTextColor;
    }

    public void setPhoneBackgroundColor(Integer phoneBackgroundColor) {
        this.phoneBackgroundColor = phoneBackgroundColor;
    }

    /**
     * Does nothing unless colorsEnabled is set. A color of 0, which is fully transparent black as
     * an Android color int, is skipped, so the view keeps its own color. When enabled, both fields
     * must be non-null, because each is unboxed.
     */
    public void applyTextColors(TextView view) {
        if (!colorsEnabled) {
            return;
        }
        if (textColor.intValue() != 0) {
            view.setTextColor(textColor.intValue());
        }
        if (backgroundColor.intValue() != 0) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    protected void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public String getProviderSearch() {
        return providerSearch;
    }

    public void setProviderSearch(String providerSearch) {
        this.providerSearch = providerSearch;
    }

    public String getAddToCartPath() {
        return addToCartPath;
    }

    public void setAddToCartUrl(String addToCartPath) {
        this.addToCartPath = addToCartPath;
    }

    public String getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(String locationSource) {
        this.locationSource = locationSource;
    }

    public void setWhiteLabelStores(Boolean whiteLabelStores) {
        this.whiteLabelStores = whiteLabelStores;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    protected void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public boolean isSessionCookiesEnabled() {
        return sessionCookiesEnabled;
    }

    protected void setSessionCookiesEnabled(boolean sessionCookiesEnabled) {
        this.sessionCookiesEnabled = sessionCookiesEnabled;
    }

    public boolean hasValidCategory() {
        return validCategory;
    }

    protected void setValidCategory(boolean validCategory) {
        this.validCategory = validCategory;
    }

    public boolean isSelectedStoreCategoriesEnabled() {
        return selectedStoreCategoriesEnabled;
    }

    protected void setSelectedStoreCategoriesEnabled(boolean selectedStoreCategoriesEnabled) {
        this.selectedStoreCategoriesEnabled = selectedStoreCategoriesEnabled;
    }

    public boolean isAppVersionCheckEnabled() {
        return appVersionCheckEnabled;
    }

    protected void setAppVersionCheckEnabled(boolean appVersionCheckEnabled) {
        this.appVersionCheckEnabled = appVersionCheckEnabled;
    }

    public boolean isStoreLinkDisabled() {
        return storeLinkDisabled;
    }

    protected void setStoreLinkDisabled(boolean storeLinkDisabled) {
        this.storeLinkDisabled = storeLinkDisabled;
    }

    public String formatPrice(double price) {
        // Formats with mods set to false through the subclass's formatCurrency().
        return formatCurrency(price, false);
    }

    public abstract String formatCurrency(double price, boolean mods);

    /**
     * Both paths report the text through runner rather than a return value. With a converter set
     * and convert true, the price, currencyFrom, currencyTo and runner are handed to the
     * converter, and mods is not passed on. Otherwise the price is formatted here with mods, and
     * runner runs before this method returns.
     */
    public void convertPrice(double price, boolean convert, boolean mods, ValueRunner<String> runner) {
        // Copied into a local so that the null check and the call use the same reference.
        CurrencyConverter converter = this.currencyConverter;
        if (converter != null && convert) {
            converter.convertCurrency(price, currencyFrom, currencyTo, runner);
        } else {
            runner.run(formatCurrency(price, mods));
        }
    }

    /**
     * Does nothing in this class.
     */
    public void onChange(String text) {

    }

    @Override
    public int describeContents() {
        // 0 declares that the parceled contents hold no file descriptors.
        return 0;
    }

    /**
     * Writes each field in the same order and with the same type the Parcel constructor reads it,
     * so a field added here must be read at the same position there. locale, store,
     * currencyConverter, analytics and session go through writeSerializable, which needs
     * Serializable objects at runtime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pageSize);
        dest.writeLong(pageNumber);
        dest.writeSerializable(locale);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeSerializable(store);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(zipCode);
        dest.writeString(country);
        dest.writeString(assetsUrl);
        dest.writeString(testAssetsUrl);
        dest.writeString(filterText);
        dest.writeString(imageUrl);
        dest.writeString(cookie);
        dest.writeString(region);
        dest.writeString(nick);
        dest.writeString(keyword);
        dest.writeString(sessionKey);
        dest.writeString(apiUrl);
        dest.writeString(testApiUrl);
        dest.writeString(imageBaseUrl);
        dest.writeString(testImageBaseUrl);
        dest.writeString(cdnUrl);
        dest.writeString(testCdnUrl);
        dest.writeString(searchUrl);
        dest.writeString(testSearchUrl);
        dest.writeString(checkoutUrl);
        dest.writeString(shippingUrl);
        dest.writeString(timeZoneOffset);
        dest.writeDouble(searchRadius);
        dest.writeInt(pageLimit);
        dest.writeInt(maxItems);
        dest.writeInt(defaultItems);
        dest.writeInt(itemCount);
        dest.writeInt(quantity);
        dest.writeInt(reviewCount);
        dest.writeInt(stockCount);
        dest.writeInt(rating);
        dest.writeInt(limit);
        dest.writeInt(maxPerPage);
        dest.writeInt(minPerPage);
        dest.writeInt(resultCount);
        dest.writeInt(totalCount);
        dest.writeInt(taxIncluded ? 1 : 0);
        dest.writeInt(pricesVisible ? 1 : 0);
        dest.writeInt(staging ? 1 : 0);
        dest.writeInt(guest ? 1 : 0);
        dest.writeInt(checkoutOpen ? 1 : 0);
        dest.writeInt(sortedByPrice ? 1 : 0);
        dest.writeInt(autoCart ? 1 : 0);
        dest.writeInt(cacheEnabled ? 1 : 0);
        dest.writeInt(refreshEnabled ? 1 : 0);
        dest.writeString(sku);
        dest.writeString(productType);
        dest.writeString(ruleId);
        // filterNames and selectedItems go through writeStringList and ids through writeList.
        // These match readStringList and readArrayList in the Parcel constructor.
        dest.writeStringList(filterNames);
        dest.writeList(ids);
        dest.writeStringList(selectedItems);
        dest.writeSerializable(currencyConverter);
        dest.writeString(currencyFrom);
        dest.writeString(currencyTo);
        dest.writeSerializable(analytics);
        dest.writeString(postalCode);
        dest.writeString(queryParams);
        dest.writeString(checkoutEvent);
        dest.writeString(sortBy);
        dest.writeInt(searchByCategory ? 1 : 0);
        dest.writeString(version);
        dest.writeInt(tutorialShown ? 1 : 0);
        dest.writeInt(locationOverride ? 1 : 0);
        dest.writeInt(defaultStore ? 1 : 0);
        dest.writeInt(bundled ? 1 : 0);
        dest.writeInt(defaultMode ? 1 : 0);
        dest.writeStringList(tags);
        dest.writeInt(expressEnabled ? 1 : 0);
        // Writes the effective value from isExpressPreferred() rather than the raw field, which
        // may read SharedPreferences here on first use. The reader stores this combined value as
        // the preference.
        dest.writeInt(isExpressPreferred() ? 1 : 0);
        dest.writeInt(expressMode ? 1 : 0);
        dest.writeInt(couponVisible ? 1 : 0);
        dest.writeInt(highlighted ? 1 : 0);
        dest.writeInt(skipVerify ? 1 : 0);
        dest.writeInt(smartSearch ? 1 : 0);
        dest.writeInt(secure ? 1 : 0);
        dest.writeInt(stickyHeader ? 1 : 0);
        dest.writeInt(priceCached ? 1 : 0);
        dest.writeInt(minQuantity);
        dest.writeInt(maxQuantity);
        dest.writeString(providerSearch);
        dest.writeString(addToCartPath);
        dest.writeString(locationSource);
        // whiteLabelStores must be non-null here, since booleanValue() is called on it.
        dest.writeInt(whiteLabelStores.booleanValue() ? 1 : 0);
        dest.writeString(sortOrder);
        dest.writeInt(giftCard ? 1 : 0);
        dest.writeInt(splitPayment ? 1 : 0);
        dest.writeInt(syncEnabled ? 1 : 0);
        dest.writeString(brand);
        dest.writeString(title);
        dest.writeInt(searchBoxVisible ? 1 : 0);
        dest.writeInt(simpleCart ? 1 : 0);
        dest.writeInt(authenticated ? 1 : 0);
        dest.writeString(searchQuery);
        dest.writeString(address);
        dest.writeInt(multiCurrency ? 1 : 0);
        dest.writeInt(priceVisible ? 1 : 0);
        dest.writeInt(offlineReady ? 1 : 0);
        dest.writeInt(quickAdd ? 1 : 0);
        dest.writeInt(debugLogging ? 1 : 0);
        dest.writeInt(cartEnabled ? 1 : 0);
        dest.writeInt(largeText ? 1 : 0);
        dest.writeString(vendor);
        dest.writeString(tag);
        dest.writeLong(syncInterval);
        dest.writeInt(checkoutEnabled ? 1 : 0);
        dest.writeInt(searchFilter ? 1 : 0);
        dest.writeInt(priceFormatted ? 1 : 0);
        dest.writeInt(retryEnabled ? 1 : 0);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(emailOptIn ? 1 : 0);
        dest.writeInt(devMode ? 1 : 0);
        dest.writeInt(betaMode ? 1 : 0);
        dest.writeInt(offerEnabled ? 1 : 0);
        dest.writeInt(offlineMode ? 1 : 0);
        dest.writeSerializable(session);
        dest.writeInt(favoritesEnabled ? 1 : 0);
        dest.writeInt(wishlistEnabled ? 1 : 0);
        dest.writeInt(trackingEnabled ? 1 : 0);
        dest.writeInt(couponEnabled ? 1 : 0);
        dest.writeInt(notifyEnabled ? 1 : 0);
        dest.writeInt(orderLocked ? 1 : 0);
        dest.writeInt(rememberSession ? 1 : 0);
        dest.writeInt(animated ? 1 : 0);
        dest.writeInt(skipCache ? 1 : 0);
        dest.writeInt(autoRefresh ? 1 : 0);
        dest.writeString(countryCode);
        dest.writeInt(discountApplied ? 1 : 0);
        dest.writeInt(useCache ? 1 : 0);
        dest.writeInt(installmentEnabled ? 1 : 0);
        dest.writeString(marketplace);
        dest.writeInt(colorsEnabled ? 1 : 0);
        // The Integer color fields are unboxed here, so each must be non-null when the config is
        // parceled.
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeInt(phoneTextColor);
        dest.writeInt(phoneBackgroundColor);
        dest.writeInt(columnCount);
        dest.writeString(fallbackUrl);
        dest.writeInt(sessionCookiesEnabled ? 1 : 0);
        dest.writeInt(validCategory ? 1 : 0);
        dest.writeInt(selectedStoreCategoriesEnabled ? 1 : 0);
        dest.writeInt(appVersionCheckEnabled ? 1 : 0);
        dest.writeInt(storeLinkDisabled ? 1 : 0);
    }
}
