/*
 * Builds and sends the app's HTTP requests for product search, single products, facets,
 * categories, orders, banners and user tokens, and turns the JSON replies into product, filter,
 * order and banner models. Product and search requests first pass through runWithPromotions, which
 * loads promotions and then colors. They then pass through addSessionHeaders, which adds the
 * session header to the shared headers map before HttpClient sends the call and the body is parsed
 * by parseProductList or handed to ProductSearchResults. Search paths carry a "map" query
 * parameter whose comma-separated entries pair with path segments in order; applyFacetParams,
 * fetchFacets and getSearchPath keep that pairing. The static baseUrl is set by resolveStoreUrl
 * during class initialization and later by setBaseUrl, and fetchCategoryTree reads it.
 */
package app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.AutoCompleteSearchResult;
import com.dalnetia.vtex.models.Banner;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Color;
import com.dalnetia.vtex.models.Filter;
import com.dalnetia.vtex.models.LegalPrice;
import com.dalnetia.vtex.models.Order;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ProductSearchParameters;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.QuickSearchResults;
import com.dalnetia.vtex.models.Session;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.store.StoreConfig;

import app.contracts.ResponseCallback;

import app.contracts.ValueRunner;

import app.service.VtexSessionService;

import app.service.ColorCache;

import app.service.PromotionService;

import app.config.FeatureFlags;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class VtexApi {
    /**
     * Computed once when the class loads, so a store restored later does not change it. Calling
     * resolveStoreUrl here also fills baseUrl; baseUrl has no initializer, so class initialization
     * does not reset it afterwards.
     */
    private static final String storeBaseUrl = resolveStoreUrl();
    /**
     * Path of the settings file on the store host that getAppSettings requests.
     */
    private static final String settingsFilePath = (AppUtils.isBlank("/files/appSettings.json")) ? "/files/stores.json" : "/files/appSettings.json";

    /**
     * Banner endpoint on the front API host, queried by fetchBanners with section and platform
     * parameters.
     */
    private static final String bannersUrl = "https://front.janis.in/api/" + "1/banner";
    /**
     * Category endpoint on the front API host, used by fetchCategoryTree when checkout is open.
     */
    private static final String categoryTreeUrl = "https://front.janis.in/api/" + "category/ecommerce";

    /**
     * Written by resolveStoreUrl and setBaseUrl; read only by fetchCategoryTree when checkout is
     * closed.
     */
    private static String baseUrl;

    /**
     * Search endpoint on the current store host, ending in a slash so a path or product slug can
     * be appended directly.
     */
    private static String getSearchUrl() {
        StringBuilder url = new StringBuilder(getStoreBaseUrl());

        url.append("/api/catalog_system/pub/products/search/");

        return url.toString();
    }

    /**
     * Looks up the session and, if one exists, writes its header name and value into the caller's
     * headers map, which is then sent with the request. Errors are only logged, and the caller
     * still gets onResponse(null), so a missing session never blocks the request. Only an
     * unauthorized session stops the chain, through callback.onUnauthorized.
     */
    private static void addSessionHeaders(Context context, HashMap<String, String> headers, final ResponseCallback<Void> callback) {
        VtexSessionService.getInstance(context).getSession(new ResponseCallback<Session>() {
            @Override
            public void onResponse(Session session) {
                // A null session adds no header but still lets the request continue.
                if (session != null) {
                    headers.put(session.getQueryHeaderName(), session.getQueryHeaderValue());
                }
                finish(null);
            }

            @Override
            public void onError(String error) {
                finish(error);
            }

            @Override
            public void onUnauthorized() {
                callback.onUnauthorized();
            }

            // Shared end point for success and error, so both paths resume the caller the same
            // way.
            private void finish(String error) {
                if (!StringUtils.isEmpty(error)) {
                    Log.logWarning("VtexSessionApi", "An error occurred when creating session: " + error);
                }
                callback.onResponse(null);
            }
        });
    }

    /**
     * Loads promotions and colors first, then sends the product request with session headers
     * added.
     */
    private static void fetchProduct(final Context context, final String url, final HashMap<String, String> params, final HashMap<String, String> headers, final ResponseCallback<Product> callback) {
        runWithPromotions(context, () -> requestProduct(context, headers, url, params, callback));
    }

    /**
     * Fetches the settings JSON from the base URL fixed at class load, with a JSON content type
     * and the app package header.
     */
    public static Call getAppSettings(Callback callback) {
        final HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-type", "application/json");
        headers.put("X-APP-Package", "com.example.android.vtex");

        return HttpClient.get(storeBaseUrl + settingsFilePath, null, headers, callback);
    }

    /**
     * Reads the total item count from a range header such as "resources 0-49/312", where the
     * number after the slash, here 312, is returned. It returns 0 when the header is null or does
     * not match.
     */
    public static int parseTotalCount(String rangeHeader, String totalCountHeader) {
        int totalCount = 0;

        if (rangeHeader != null) {
            // The group after the slash is the total; the range before it is ignored.
            Pattern p = Pattern.compile("[0-9]+\\-[0-9]+/([0-9]+)");
            Matcher m = p.matcher(rangeHeader);

            if (m.find()) {
                totalCount = Integer.valueOf(m.group(1));
            }
        } else if (StoreConfig.getComponent().isOptional() && totalCountHeader != null) {
            StoreConfig.getComponent().getApiClient();
            throw null;
        }

        return totalCount;
    }

    /**
     * Returns the restored store's base URL when it is not blank and otherwise the built-in
     * default. Unlike storeBaseUrl, this is read again on each call.
     */
    public static String getStoreBaseUrl() {
        final Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());

        if (store != null && !AppUtils.isBlank(store.getBaseUrl())) {
            return store.getBaseUrl();
        }

        return "https://www.examplestore.example";
    }

    /**
     * Asks the front API host for the user's JWT using the sign-in type and token in the path. The
     * callback gets the "jwt" string, or null on network failure, unreadable JSON, a missing key
     * or a null body.
     */
    public static void fetchUserJwt(final User user, final ValueRunner<String> callback) {
        final HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();
        headers.put("Janis-Client", "examplestore");
        headers.put("X-APP-Package", "com.example.android.vtex");
        headers.put("X-OS", "ANDROID");

        final String jwtUrl = "https://front.janis.in/api/2/user/token/" + user.getSignInLoginType() + "/" + user.getSignInToken();
        // The sign-in token is kept out of the log
        Log.logMain("Requesting: " + "https://front.janis.in/api/2/user/token/" + user.getSignInLoginType() + "/***");

        // The config headers map receives the client, package and OS headers before the call.
        HttpClient.get(jwtUrl, null, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String jwtLogTag = "User-JWT";
                String errorMessage = "An error occurred when retrieving the user's JWT.";

                Log.logDebugWithThrowable(jwtLogTag, errorMessage, e);
                callback.run(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jwt = null;

                try {
                    // A null body throws NullPointerException here, which the catch treats like a
                    // parse error.
                    JSONObject responseJson = new JSONObject(response.body().string());
                    jwt = responseJson.getString("jwt");
                } catch (JSONException | NullPointerException e) {
                    String jwtLogTag = "User-JWT";
                    String errorMessage = "An error occurred when parsing the user's JWT.";
                    Log.logDebugWithThrowable(jwtLogTag, errorMessage, e);
                }

                // Runs whether parsing worked or not, with null on failure.
                callback.run(jwt);
            }
        });
    }

    /**
     * Sends one product search after the session header is added and returns only the first parsed
     * product. The callback gets null when the status is not successful or the list is empty, and
     * onError only on network failure.
     */
    private static void requestProduct(Context context, final HashMap headers, final String url, final HashMap params, final ResponseCallback callback) {
        addSessionHeaders(context, headers, new ResponseCallback<Void>() {
            @Override
            public void onResponse(Void parameter) {
                HttpClient.get(url, params, headers, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onError(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Product product = null;
                        ArrayList<Product> products;

                        // Failed responses are closed without reading the body, and the product
                        // stays null.
                        if (response.isSuccessful()) {
                            products = parseProducts(response.body().string());
                            // The search can return several products; only the first is used.
                            if (!products.isEmpty()) {
                                product = products.get(0);
                            }
                        } else {
                            response.close();
                        }

                        callback.onResponse(product);
                    }
                });
            }

            @Override
            public void onError(String error) {
                /* required */
            }

            @Override
            public void onUnauthorized() {
                callback.onUnauthorized();
            }
        });
    }

    /**
     * Requests the category tree five levels deep from the store host. resolveStoreUrl also
     * rewrites baseUrl as a side effect.
     */
    public static Call getCategoryTree(Callback callback) {
        StringBuilder url = new StringBuilder(resolveStoreUrl());

        url.append("/api/catalog_system/pub/category/tree/5?json");

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-type", "application/json");
        headers.put("X-APP-Package", "com.example.android.vtex");

        return HttpClient.get(url.toString(), null, headers, callback);
    }

    /**
     * Sends a prepared search URI after adding the session header. A 401 maps to onUnauthorized;
     * every other status, successful or not, goes to ProductSearchResults.Builder together with
     * the search flags passed in.
     */
    private static void requestProductSearch(Context context, final HashMap headers, final Uri uri, final ResponseCallback callback, final boolean fullTextSearch, final ProductSearchParameters parameters, final String searchText, final boolean sortProductsByIdsInQuery) {
        addSessionHeaders(context, headers, new ResponseCallback<Void>() {
            @Override
            public void onResponse(Void parameter) {
                HttpClient.get(uri.toString(), null, headers, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        String searchApiLogTag = "Product-Search";
                        String errorMessage = "Product search request failed.";
                        Log.logTaggedWithThrowable(searchApiLogTag, errorMessage, e);

                        callback.onError(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is closed unread before reporting the 401.
                        if (response.code() == 401) {
                            response.close();
                            callback.onUnauthorized();
                        } else {
                            // The builder receives the whole response, so it handles both the body
                            // and non-success statuses.
                            ProductSearchResults results = new ProductSearchResults.Builder()
                                    .setResponse(response)
                                    .setFullTextSearch(fullTextSearch)
                                    .setQuickSearch(parameters.isQuickSearch())
                                    .setSearchText(searchText)
                                    .setSortProductsByIdsInQuery(sortProductsByIdsInQuery)
                                    .build();
                            callback.onResponse(results);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                /* required */
            }

            @Override
            public void onUnauthorized() {
                callback.onUnauthorized();
            }
        });
    }

    /**
     * Merges filter links into a search path and its map parameter. For example, a null path with
     * the link "/frutas?map=c" gives the path segment "frutas", the query "map=c" and the result
     * "frutas?map=c". A current path starting with "?" is taken as a raw query with no path.
     */
    public static String buildSearchUrl(String currentPath, ArrayList<String> filterLinks) {
        Uri.Builder builder;

        if (AppUtils.isBlank(currentPath)) {
            builder = new Uri.Builder();
        } else if (currentPath.startsWith("?")) {
            // The leading "?" is dropped because encodedQuery expects the query text alone.
            builder = (new Uri.Builder()).encodedQuery(currentPath.substring(1));
        } else {
            builder = Uri.parse(currentPath).buildUpon();
        }

        // Appends new segments and rewrites the map parameter in the builder before the query and
        // path are read back.
        applyFacetParams(currentPath, builder, filterLinks, false);

        // The query is read before clearQuery, because the next line removes it from the same
        // builder.
        String query = builder.build().getQuery();
        String path = builder.clearQuery().build().toString();

        return ((!AppUtils.isBlank(query)) ? path + "?" + query : path).replaceAll("^\\/", ""); // Matches a single "/" at the beginning.
    }

    /**
     * Builds a path from filter links alone, with no starting path.
     */
    public static String buildPath(ArrayList<String> filterLinks) {
        return buildSearchUrl(null, filterLinks);
    }

    /**
     * Wraps the segments in a mutable list, since buildPath takes an ArrayList.
     */
    public static String buildPathFromSegments(String... segments) {
        ArrayList<String> filterLinks = new ArrayList<>(Arrays.asList(segments));

        return buildPath(filterLinks);
    }

    /**
     * For example, cluster "138" gives "/138?map=productClusterIds".
     */
    public static String buildClusterPath(String clusterId) {
        return "/" + clusterId + "?map=productClusterIds";
    }

    /**
     * Loads the color cache when colors are enabled and then runs the task. The task runs on
     * success, error and unauthorized alike, so the request it wraps goes out even when colors
     * fail.
     */
    private static void loadColorsThenRun(final Context context, final Runnable runnable) {
        if (FeatureFlags.colorsEnabled) {
            ColorCache.getInstance(context).load(new ResponseCallback<List<Color>>() {
                @Override
                public void onResponse(List<Color> response) {
                    runnable.run();
                }

                @Override
                public void onError(String errorMessage) {
                    runnable.run();
                }

                @Override
                public void onUnauthorized() {
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * Chains promotion loading, color loading and the task in that order. Each outcome of the
     * promotion load moves on to the color step, so neither failure stops the request.
     */
    private static void runWithPromotions(final Context context, final Runnable runnable) {
        if (FeatureFlags.promotionsEnabled) {
            PromotionService.getInstance(context).loadPromotions(new ResponseCallback<List<Promotion>>() {
                @Override
                public void onResponse(List<Promotion> response) {
                    loadColorsThenRun(context, runnable);
                }

                @Override
                public void onError(String errorMessage) {
                    loadColorsThenRun(context, runnable);
                }

                @Override
                public void onUnauthorized() {
                    loadColorsThenRun(context, runnable);
                }
            });
        } else {
            loadColorsThenRun(context, runnable);
        }
    }

    /**
     * Runs on its own thread and blocks until every batch has counted down the latch. The products
     * parameter holds error messages, not products. Unauthorized takes priority over errors, and
     * only the first error message reaches the callback. The product list is delivered only when
     * no batch failed.
     */
    private static void finishBatchFetch(CountDownLatch latch, List<String> products, List<Boolean> unauthorized, ResponseCallback<List<Product>> responseCallback, List<Product> response) {
        try {
            String cartLogTag = "Cart";
            // A latch counted from zero, as with an empty SKU list, returns at once and leads to
            // an empty product list.
            latch.await();

            // Every batch error is logged, even though only the first is reported.
            for (String errorMessage : products) {
                Log.logDebug(cartLogTag, "An error occurred when retrieving products: " + errorMessage);
            }
            if (!unauthorized.isEmpty()) {
                Log.logDebug(cartLogTag, "An authorization error occurred when retrieving products.");
                responseCallback.onUnauthorized();
            } else if (products.isEmpty()) {
                responseCallback.onResponse(response);
            } else {
                responseCallback.onError(products.get(0));
            }
        } catch (InterruptedException e) {
            Log.logDebugWithThrowable("Cart", "An exception was thrown in method 'restore'.", e);
        }
    }

    /**
     * Turns a JSON array of {Name, Link} entries into at most one Filter, whose names and links
     * are parallel lists in the same order. A null or empty array gives an empty list. The
     * multiple flag is passed through unchanged.
     */
    private static ArrayList<Filter> parseFilterGroup(JSONArray filters, String label, boolean multiple) {
        ArrayList<Filter> result = new ArrayList<>();

        if (filters != null) {
            ArrayList<String> links = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            JSONObject filter;

            // The Name and Link at the same index belong to the same option, so both lists are
            // filled in one pass.
            for (int index = 0; index < filters.length(); index++) {
                filter = filters.optJSONObject(index);
                values.add(filter.optString("Name"));
                links.add(filter.optString("Link"));
            }

            if (!links.isEmpty() && !values.isEmpty()) {
                result.add(new Filter(label, "", links, values, multiple));
            }
        }

        return result;
    }

    /**
     * Builds the filter list from a facets reply. Category groups from the matching category node,
     * or from every top-level tree when no node matches, take priority. Brands and specification
     * filters are added only when no category group was found. Unparsable JSON gives an empty
     * list.
     */
    private static ArrayList<Filter> parseFacets(Context context, HttpUrl request, String body) {
        Log.logMain("Setting facets list: " + body);

        ArrayList<Filter> result = new ArrayList<>();
        JSONObject response = null;

        try {
            response = new JSONObject(body);
        } catch (JSONException e) {
            String filtersLogTag = "API - Filters";
            String errorMessage = "Error when parsing facets (filters) list.";
            Log.logTaggedWithThrowable(filtersLogTag, errorMessage, e);
        }

        if (response != null) {
            // By default the request path is matched against the category tree.
            List<String> segments = request.pathSegments();
            // A "link" parameter replaces the request path: for "/frutas/manzana?map=c,c" the
            // segments become "", "frutas" and "manzana".
            String categoryPath = request.queryParameter("link");
            if (categoryPath != null) {
                categoryPath = categoryPath.split("\\?")[0];

                segments = Arrays.asList(categoryPath.split("/"));
            }

            JSONObject category = null;
            JSONArray categories1 = response.optJSONArray("CategoriesTrees");
            ArrayList<Filter> categories2 = new ArrayList<>();

            if (categories1 != null) {
                // Finds the deepest tree node whose link segments all appear in the request
                // segments.
                category = findCategoryNode(categories1, segments);

                // A matched node offers only its children, as a single-choice group named after
                // the node.
                if (category != null) {
                    categories2.addAll(parseFilterGroup(category.optJSONArray("Children"), category.optString("Name"), false));
                } else {
                    JSONObject super1;

                    // With no match, each top-level tree adds its own children group.
                    for (int index = 0; index < categories1.length(); index++) {
                        super1 = categories1.optJSONObject(index);
                        categories2.addAll(parseFilterGroup(super1.optJSONArray("Children"), super1.optString("Name"), false));
                    }
                }
            }

            // Categories and brand or specification filters are never shown together.
            if (!categories2.isEmpty()) {
                result.addAll(categories2);
            } else {
                // Brands are multi-select and labelled with the localized brands string.
                result.addAll(parseFilterGroup(response.optJSONArray("Brands"), context.getString(R.string.brands), true));

                JSONObject specifications = response.optJSONObject("SpecificationFilters");

                // Each key of SpecificationFilters becomes a multi-select group labelled with that
                // key.
                if (specifications != null && specifications.length() > 0) {
                    Iterator<String> keys = specifications.keys();
                    String key;

                    while (keys.hasNext()) {
                        key = keys.next();
                        result.addAll(parseFilterGroup(specifications.optJSONArray(key), key, true));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Depth-first search through the category tree. A node matches when each segment of its Link,
     * with the query and leading slash removed and accents stripped, appears in the given
     * segments. For a match it tries the node's children first and falls back to the node itself.
     * For example, segments "frutas" and "manzana" match "/frutas" and then "/frutas/manzana", and
     * the deeper node is returned.
     */
    private static JSONObject findCategoryNode(JSONArray tree, List<String> segments) {
        JSONObject result = null;
        JSONObject aux;
        JSONArray children;
        String link;
        List<String> linkSegments;

        // The loop stops at the first matching sibling, so earlier entries in the array win.
        for (int index = 0; result == null && tree != null && index < tree.length(); index++) {
            aux = tree.optJSONObject(index);
            link = aux.optString("Link");
            // The query part, such as "?map=c", is not part of the segments.
            link = link.split("\\?")[0];
            if (link.startsWith("/")) {
                link = link.substring(1);
            }
            linkSegments = new ArrayList<>();
            // Only the tree's link segments are accent-stripped; the request segments are compared
            // as given.
            for (String value : link.split("/")) {
                linkSegments.add(StringUtils.stripAccents(value));
            }

            if (segments.containsAll(linkSegments)) {
                children = aux.optJSONArray("Children");
                // A null children array makes the recursive call return null at once, so the
                // current node is kept.
                result = findCategoryNode(children, segments);
                if (result == null) {
                    result = aux;
                }
            }
        }

        return result;
    }

    public static ArrayList<Filter> getFilters(boolean strict, HttpUrl request, String path) {
        if (strict && StoreConfig.getComponent().isOptional()) {
            StoreConfig.getComponent().getApiClient();
            throw null;
        }

        return new ArrayList<>();
    }

    /**
     * Adds each filter link's path segments to the builder and rebuilds the map parameter so its
     * entries stay in step with the segments. If the current path already has a map, its values
     * are pulled out and the other query parameters are copied back. For example, "/frutas?map=c"
     * plus the link "/frutas/manzana?map=c,c" skips the existing "frutas", appends "manzana" and
     * ends with map=c,c.
     */
    private static void applyFacetParams(String currentPath, Uri.Builder builder, List<String> filterLinks, boolean fullTextSearch) {
        List<String> mapValues = new ArrayList<>();

        // Without an existing map parameter the builder's query is kept as it is, and map values
        // start empty.
        if (!AppUtils.isBlank(currentPath) && (currentPath.contains("?map=") || currentPath.contains("&map="))) {
            Uri currentUrl = builder.build();
            String name;
            List<String> values;

            // The whole query is cleared and rebuilt below so that only one combined map parameter
            // remains.
            builder.clearQuery();

            // Parameters other than map are copied back with all of their values.
            for (String key : currentUrl.getQueryParameterNames()) {
                values = currentUrl.getQueryParameters(key);
                name = key;
                if (name.equals("map")) {
                    mapValues.addAll(values);
                } else {
                    for (String value : values) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
        }

        String[] parts;
        String path;
        String[] segments;
        String[] mapArray;
        List<String> currentSegments;

        // Blank links are skipped, and a leading slash is dropped so the first segment is not
        // empty.
        for (String link : filterLinks) {
            if (AppUtils.isBlank(link)) {
                continue;
            }

            if (link.startsWith("/")) {
                link = link.substring(1);
            }

            // Only links with exactly one "?" are used; a link without a map query adds nothing.
            parts = link.split("\\?");

            // Segment i of the link pairs with map entry i of the same link.
            if (parts.length == 2) {
                path = parts[0];
                segments = path.split("/");
                mapArray = parts[1].replace("map=", "").split(",");

                for (int index = 0; index < segments.length; index++) {
                    currentSegments = builder.build().getPathSegments();
                    // A segment already in the path is skipped together with its map entry, so
                    // repeated links do not add duplicates.
                    if (!currentSegments.contains(segments[index])) {
                        builder.appendPath(segments[index]);
                        mapValues.add(mapArray[index]);
                    }
                }
            }
        }

        // Full-text search adds a final "ft" entry for the search term in the path.
        if (fullTextSearch) {
            mapValues.add("ft");
        }

        // No map parameter is written when there are no entries.
        if (!mapValues.isEmpty()) {
            builder.appendQueryParameter("map", TextUtils.join(",", mapValues));
        }
    }

    /**
     * Parses a search body with no product excluded.
     */
    public static ArrayList<Product> fetchProductsFromJson(boolean strict, String response) {
        if (strict && StoreConfig.getComponent().isOptional()) {
            StoreConfig.getComponent().getApiClient();
            throw null;
        }

        return parseProductsWithId(response, null);
    }

    /**
     * Non-strict parsing of a search reply into products.
     */
    public static ArrayList<Product> parseProducts(String jsonResponse) {
        return fetchProductsFromJson(false, jsonResponse);
    }

    /**
     * Reads the "Precio Legal" field, whose first element is a JSON string holding an object keyed
     * by SKU or reference id. Each entry gives a unit, defaulting to "UN", and a multiplier,
     * defaulting to 1.0. A missing field or bad JSON stops parsing; entries read before that point
     * are kept, and an empty map comes back when none were read.
     */
    public static HashMap<String, LegalPrice> parseLegalPrices(JSONObject root) {
        HashMap<String, LegalPrice> legalPrices = new HashMap<>();
        String key;

        JSONArray clusterHighlights;
        JSONObject legalPricesObject, legalPriceObject;

        try {
            // The field is an array, and only its first element is read.
            clusterHighlights = root.getJSONArray("Precio Legal");
            // The element is text that is parsed again as an object.
            legalPricesObject = new JSONObject(clusterHighlights.getString(0));

            Iterator<String> skuIds = legalPricesObject.keys();

            while (skuIds.hasNext()) {
                key = skuIds.next();
                legalPriceObject = legalPricesObject.getJSONObject(key);

                if (legalPriceObject instanceof JSONObject) {
                    legalPrices.put(key, new LegalPrice(legalPriceObject.optString("unit", "UN"), legalPriceObject.optDouble("multiplier", 1.0)));
                }
            }
        } catch (JSONException e) {
            /* ignore */
        }

        return legalPrices;
    }

    /**
     * Parses products, skipping the product whose id equals uniqueProductId. An error during
     * parsing returns an empty list.
     */
    public static ArrayList<Product> parseProductsWithId(String response, String uniqueProductId) {
        ArrayList<Product> products;

        try {
            products = parseProductList(response, uniqueProductId, false);
        } catch (JSONException e) {
            products = new ArrayList<>();
        }

        return products;
    }

    /**
     * Turns a search reply, a JSON array of products, into Product objects, each with its SKUs
     * built from the product's "items". A product id is used once: later duplicates and the id in
     * uniqueProductId are skipped. On any exception, parsing stops and the products built so far
     * are returned, or the exception is rethrown when fatalError is true.
     */
    public static ArrayList<Product> parseProductList(String response, String uniqueProductId, boolean fatalError) throws JSONException {
        ArrayList<Product> productList = new ArrayList<>();
        JSONArray items, jsonSkuVariationValues;
        JSONArray images;
        JSONArray skuVariations;
        JSONArray allSpecifications;
        Product product;
        JSONArray categories;
        JSONArray categoriesIds;
        JSONObject skuJson, productClusters, clusterHighlightsObject, searchableClustersObject, sellerJsonObject, sellerJsonCommertialOffer;
        String productData;
        Sku sku;
        JSONObject currentItem;
        String key;
        boolean hasNoTaxesPromotion;
        HashMap<String, LegalPrice> legalPrices;
        String productId;
        int brandId;

        try {
            JSONArray productArray = new JSONArray(response);
            int max = productArray.length();
            ArrayList<String> productIdsIncluded = new ArrayList<>();

            // Seeding the list with uniqueProductId makes the loop skip that product, just like a
            // duplicate.
            if (uniqueProductId != null) {
                productIdsIncluded.add(uniqueProductId);
            }

            for (int index = 0; index < max; index++) {
                currentItem = productArray.getJSONObject(index);
                productId = currentItem.getString("productId");

                // Only the first occurrence of a product id is kept.
                if (productIdsIncluded.contains(productId)) {
                    continue; // ignore already included
                }

                productIdsIncluded.add(productId);
                hasNoTaxesPromotion = false;
                product = new Product();
                product.setId(productId);
                product.setName(currentItem.getString("productName"));
                product.setDescription(currentItem.getString("description"));
                product.setBrand(currentItem.getString("brand"));
                product.setUrl(currentItem.getString("link"));
                product.setRefId(currentItem.getString("productReference"));
                // A missing brandId gives -1, which signals the fallback to _ProductData.
                brandId = currentItem.optInt("brandId", -1);
                productData = currentItem.optString("_ProductData");

                // optString returns an empty string rather than null for a missing key, so this
                // branch runs for every product, and without a brandId the id is taken from
                // _ProductData.
                if (brandId > -1 || productData != null) {
                    product.setBrandId(brandId > -1 ? brandId : AppUtils.getBrandEcomId(productData));
                }

                // Legal prices are read once per product and looked up per SKU further down.
                legalPrices = parseLegalPrices(currentItem);

                try {
                    // Only the first category name and id are kept. A missing array is printed and
                    // skipped, so the product is still built.
                    categories = currentItem.getJSONArray("categories");
                    product.setCategories(categories.getString(0));

                    categoriesIds = currentItem.getJSONArray("categoriesIds");
                    product.setCategoriesId(categoriesIds.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Specifications
                allSpecifications = currentItem.optJSONArray("allSpecifications");

                if (allSpecifications != null) {
                    for (int i = 0; i < allSpecifications.length(); i++) {
                        // Each entry names a specification and is also the key of that
                        // specification's value array, whose values are joined into one string.
                        product.addSpecifications(allSpecifications.getString(i), AppUtils.joinValues(currentItem.getJSONArray(allSpecifications.getString(i))));
                    }
                }

                // Clusters
                productClusters = currentItem.optJSONObject("productClusters");

                if (productClusters != null) {
                    Iterator<String> it = productClusters.keys();
                    String value;

                    while (it.hasNext()) {
                        key = it.next();
                        value = productClusters.getString(key);
                        // A cluster whose value is "PRODUCTO SIN IVA", in any case, marks the
                        // product for the no-taxes promotion.
                        hasNoTaxesPromotion |= "PRODUCTO SIN IVA".equalsIgnoreCase(value);
                        product.addProductCluster(key, value);
                    }
                }

                clusterHighlightsObject = currentItem.optJSONObject("clusterHighlights");

                if (clusterHighlightsObject != null) {
                    Iterator<String> it = clusterHighlightsObject.keys();

                    // Highlights and searchable clusters are only searched until the marker has
                    // been found.
                    while (it.hasNext() && !hasNoTaxesPromotion) {
                        hasNoTaxesPromotion |= "PRODUCTO SIN IVA".equalsIgnoreCase(clusterHighlightsObject.getString(it.next()));
                    }
                }

                searchableClustersObject = currentItem.optJSONObject("searchableClusters");

                if (searchableClustersObject != null) {
                    Iterator<String> it = searchableClustersObject.keys();

                    while (it.hasNext() && !hasNoTaxesPromotion) {
                        hasNoTaxesPromotion |= "PRODUCTO SIN IVA".equalsIgnoreCase(searchableClustersObject.getString(it.next()));
                    }
                }

                product.setHasNoTaxesPromotion(hasNoTaxesPromotion);
                // A product without "items" throws here, which ends parsing for the whole list.
                items = currentItem.getJSONArray("items");

                for (int j = 0; j < items.length(); j++) {
                    skuJson = items.getJSONObject(j);
                    images = skuJson.optJSONArray("images");
                    // Only the first seller's offer is read for prices, stock and installments.
                    sellerJsonObject = skuJson.getJSONArray("sellers").getJSONObject(0);
                    sellerJsonCommertialOffer = sellerJsonObject.getJSONObject("commertialOffer");
                    ArrayList<String> validSkuVariations = new ArrayList<>();
                    JSONArray installments = sellerJsonCommertialOffer.optJSONArray("Installments");

                    skuVariations = skuJson.optJSONArray("variations");

                    if (skuVariations != null) {
                        skuVariations = skuJson.getJSONArray("variations");

                        // A variation is kept only if its first value passes
                        // Sku.isValidVariationValue; its values are read from the key named by the
                        // variation.
                        for (int k = 0; k < skuVariations.length(); k++) {
                            key = skuVariations.getString(k);
                            jsonSkuVariationValues = skuJson.getJSONArray(key);

                            if (Sku.isValidVariationValue(jsonSkuVariationValues.getString(0))) {
                                validSkuVariations.add(key);
                            }
                        }
                    }

                    // The first SKU's first image becomes the product image, or the "no-image"
                    // marker when it has none.
                    if (j == 0) {
                        product.setImage(images != null && images.length() > 0 ? images.getJSONObject(0).getString("imageUrl") : "no-image");
                    }

                    sku = new Sku();
                    sku.setId(skuJson.getString("itemId"));
                    sku.setName(skuJson.getString("name"));

                    sku.setListPrice(sellerJsonCommertialOffer.getDouble("ListPrice"));
                    sku.setStock(sellerJsonCommertialOffer.getInt("AvailableQuantity"));
                    sku.setBestPrice(sellerJsonCommertialOffer.getDouble("Price"));

                    sku.setUnitMultiplier(skuJson.getDouble("unitMultiplier"));
                    sku.setMeasurementUnit(skuJson.getString("measurementUnit"));

                    sku.setUsesOtherCurrency(StoreConfig.getComponent().usesOtherCurrency(currentItem));

                    sku.setCanPayInFees(AppUtils.optAffirmative(currentItem, "aceptaCuotas"));

                    sku.setExpressDelivery(AppUtils.optAffirmative(currentItem, "entregaRapida"));

                    sku.setTax(sellerJsonCommertialOffer.getDouble("Tax"));
                    sku.setIncludeTaxInPrice(StoreConfig.getComponent().isSyncEnabled());

                    sku.setSellerId(sellerJsonObject.optString("sellerId", "1"));

                    try {
                        sku.setRefId(skuJson.getJSONArray("referenceId").getJSONObject(0).getString("Value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String refIdDefault = null;

                    // The column count picks the legal-price key: 0 uses the SKU reference id and
                    // 1 uses the SKU id. Any other count leaves the key null, so the SKU gets no
                    // legal price.
                    if (StoreConfig.getComponent().getColumnCount() == 0) {
                        refIdDefault = sku.getRefId();
                    } else if (StoreConfig.getComponent().getColumnCount() == 1) {
                        refIdDefault = sku.getId();
                    }

                    // A key that is absent from the map gives a null legal price.
                    sku.setLegalPrice(legalPrices.get(refIdDefault));
                    sku.setProductId(productId);
                    sku.setProductName(currentItem.getString("productName"));
                    sku.setBrand(currentItem.getString("brand"));

                    productData = currentItem.optString("_ProductData");
                    // The brand id is resolved for each SKU with the same fallback used for the
                    // product.
                    if (brandId > -1 || productData != null) {
                        sku.setBrandId(brandId > -1 ? brandId : AppUtils.getBrandEcomId(productData));
                    }
                    // productData is never null here, so the cart limit always comes from
                    // _ProductData.
                    sku.setCartLimit(productData != null ? AppUtils.getCartLimit(productData) : 0);

                    // Names and first values are stored only for the variations that passed the
                    // validity check.
                    if (validSkuVariations.size() > 0) {
                        sku.setVariations(validSkuVariations.toArray(new String[validSkuVariations.size()]));

                        for (int k = 0; k < validSkuVariations.size(); k++) {
                            key = validSkuVariations.get(k);
                            sku.addVariationsValue(key, skuJson.getJSONArray(key).getString(0));
                        }
                    }

                    // Without images the SKU gets a one-element array holding the "no-image"
                    // marker.
                    if (images != null && images.length() > 0) {
                        String[] skuImages = new String[images.length()];

                        for (int k = 0; k < images.length(); k++) {
                            skuImages[k] = images.getJSONObject(k).getString("imageUrl");
                        }

                        sku.setImages(skuImages);
                    } else {
                        sku.setImages(new String[]{"no-image"});
                    }

                    // installments
                    if (installments != null) {
                        // Picks the highest number of interest-free installments, starting from 1.
                        // For example, entries (1, 0%), (3, 0%, value 33.3) and (6, 5%) give 3
                        // installments of 33.3. If no interest-free entry above 1 exists, the
                        // count stays 1 and the price 0.
                        int installmentsNum = 1;
                        int numInstallments;
                        double bestPrice, interestRate;
                        double installmentValue = 0;

                        for (int k = 0; k < installments.length(); k++) {
                            JSONObject installmentObject = installments.getJSONObject(k);
                            numInstallments = installmentObject.optInt("NumberOfInstallments", 1);
                            interestRate = installmentObject.optDouble("InterestRate", 0);

                            // An entry counts only if it has more installments than the best so
                            // far and its interest rate is exactly 0.
                            if (numInstallments > installmentsNum && interestRate == 0) {
                                installmentsNum = numInstallments;
                                // Override default
                                bestPrice = sku.getBestPrice();
                                // An entry without "Value" falls back to the SKU's best price.
                                installmentValue = installmentObject.optDouble("Value", bestPrice);
                            }
                        }

                        // With no installment array, the else branch sets the same defaults of 1
                        // installment and price 0.
                        sku.setInstallments(installmentsNum);
                        sku.setInstallmentPrice(installmentValue);
                    } else {
                        sku.setInstallments(1);
                        sku.setInstallmentPrice(0);
                    }

                    JSONArray idsCategories = currentItem.optJSONArray("categoriesIds");
                    if (idsCategories != null && idsCategories.length() > 0) {
                        sku.setCategoryIds(idsCategories.getString(0));
                    }

                    // The per-unit measure is read only when the store config allows it.
                    if (StoreConfig.getComponent().hasValidCategory()) {
                        String measurementUnitKey = "measurement_unit_un";
                        String unitMultiplierKey = "unit_multiplier_un";
                        String measurementUnit = "";
                        double unitMultiplier = 0;
                        JSONArray productUnitArray = currentItem.optJSONArray(measurementUnitKey);
                        JSONArray productUnitMultiplierArray = currentItem.optJSONArray(unitMultiplierKey);

                        if (productUnitArray != null && productUnitArray.length() > 0) {
                            measurementUnit = productUnitArray.getString(0);
                        }

                        if (productUnitMultiplierArray != null && productUnitMultiplierArray.length() > 0) {
                            // The stored multiplier is inverted: a value of 4 gives 0.25.
                            unitMultiplier = 1 / productUnitMultiplierArray.getDouble(0);
                        }

                        // Both the unit and the multiplier must be present for either one to be
                        // set.
                        if (!AppUtils.isBlank(measurementUnit) && unitMultiplier > 0) {
                            sku.setMeasurementUnitUn(measurementUnit);
                            sku.setUnitMultiplierUn(unitMultiplier);
                        }
                    }

                    sku.setHasNoTaxesPromotion(hasNoTaxesPromotion);
                    product.addSku(sku);
                }

                // Promotions and colors are applied after all SKUs are added, so they see the
                // complete product.
                PromotionCache.getInstance().applyPromotions(product);
                ColorManager.getInstance().applyColor(product);

                // When searching by category, products without stock are left out; otherwise every
                // product is kept.
                if (!StoreConfig.getComponent().isSearchByCategory() || product.hasStock()) {
                    productList.add(product);
                }
            }
        } catch (Exception e) {
            // An exception ends the outer loop, so products after the failing one are not parsed.
            e.printStackTrace();

            // Only callers that pass true get the exception; the others receive the partial list.
            if (fatalError) {
                throw e;
            }

            Log.logMain(e.getMessage());
        }

        return productList;
    }

    /**
     * Fetches a product by its URL slug. For example, "/leche-entera" becomes "leche-entera/p"
     * appended to the search endpoint. A slug already ending in "/p" is left as it is, and a sales
     * channel parameter is added when a store is saved.
     */
    public static void fetchProductByUrl(Context context, String productUrl, ResponseCallback<Product> callback) {
        HashMap<String, String> params = new HashMap<>();
        StringBuilder url = new StringBuilder();
        Store store = Store.restore(context);

        if (store != null) {
            params.put("sc", store.getSalesChannel());
        }

        url.append(productUrl);

        // The search endpoint already ends with a slash, so the slug's leading slash is removed.
        if (productUrl.startsWith("/")) {
            url.deleteCharAt(0);
        }
        if (!productUrl.endsWith("/p")) {
            url.append("/p");
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Janis-Client", "examplestore");

        // The request goes through promotions, colors and session headers before it is sent.
        fetchProduct(context, getSearchUrl() + url, params, headers, callback);
    }

    /**
     * Looks up a product by EAN through the fq filter on alternate ids, limited to the saved
     * store's sales channel when there is one.
     */
    public static void fetchProductByEan(Context context, String ean, ResponseCallback<Product> callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("fq", "alternateIds_Ean:" + ean);

        Store store = Store.restore(context);

        if (store != null) {
            params.put("sc", store.getSalesChannel());
        }

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Janis-Client", "examplestore");

        fetchProduct(context, getSearchUrl(), params, headers, callback);
    }

    /**
     * Looks up a product by id through the fq filter, with the same sales channel handling as the
     * EAN lookup.
     */
    public static void fetchProductById(Context context, String productId, ResponseCallback<Product> callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("fq", "productId:" + productId);

        Store store = Store.restore(context);

        if (store != null) {
            params.put("sc", store.getSalesChannel());
        }

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Janis-Client", "examplestore");

        fetchProduct(context, getSearchUrl(), params, headers, callback);
    }

    /**
     * Fetches the products for a list of SKU ids in batches of ten, each batch one search whose fq
     * lists "skuId:" terms separated by commas. A separate thread waits for all batches and then
     * reports once.
     */
    @Deprecated
    public static void fetchProductsBySkuIds(Context context, List<String> skuIds, ResponseCallback<List<Product>> callback) {
        StringBuilder fq = new StringBuilder();
        HashMap<String, String> queryParameters = new HashMap<>();
        // One count per batch: 23 SKU ids give ceil(2.3) = 3 batches. An empty list gives 0, and
        // the waiting thread finishes at once with an empty list.
        CountDownLatch countDownLatch = new CountDownLatch((int) Math.ceil(skuIds.size() / 10f));
        // Batch callbacks may run on different threads, so these lists are synchronized.
        List<String> errorMessages = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> unauthorized = Collections.synchronizedList(new ArrayList<>());
        // A plain list, guarded by the synchronized block in finish.
        List<Product> products = new ArrayList<>();

        for (int i = 0; i < skuIds.size(); i++) {
            if (fq.length() > 0) {
                fq.append(",");
            }

            fq.append("skuId:");
            fq.append(skuIds.get(i));

            // A batch is sent after every tenth id and after the last id.
            if (((i + 1) % 10 == 0) || i == skuIds.size() - 1) {
                queryParameters.put("fq", fq.toString());
                searchProducts(context, new ProductSearchParameters.Builder().setQueryParameters(queryParameters).setLimit(10).build(), new ResponseCallback<ProductSearchResults>() {
                    @Override
                    public void onResponse(ProductSearchResults response) {
                        finish(response.getProducts(), null);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        finish(null, errorMessage);
                    }

                    @Override
                    public void onUnauthorized() {
                        // An unauthorized batch still counts down, so the waiting thread is not
                        // blocked.
                        unauthorized.add(true);
                        countDownLatch.countDown();
                    }

                    private void finish(ArrayList<Product> results, String errorMessage) {
                        if (errorMessage != null) {
                            errorMessages.add(errorMessage);
                        }
                        synchronized (products) {
                            if (results != null) {
                                products.addAll(results);
                            }
                        }
                        // Counts down after the results are added, so the waiting thread sees
                        // them.
                        countDownLatch.countDown();
                    }
                });
                // searchProducts copies the query parameters when it is called, so clearing them
                // for the next batch leaves the sent request unchanged.
                fq.delete(0, fq.length());
                queryParameters.clear();
            }
        }

        // Waiting happens off the caller's thread because finishBatchFetch blocks on the latch.
        new Thread(() -> finishBatchFetch(countDownLatch, errorMessages, unauthorized, callback, products)).start();
    }

    /**
     * Builds the product search URI from the query path, filter links, paging, sales channel and
     * extra query parameters. It then loads promotions and colors, adds the session header and
     * sends the request. The parsed results, or an error or unauthorized signal, reach the
     * callback.
     */
    public static void searchProducts(Context context, ProductSearchParameters parameters, final ResponseCallback<ProductSearchResults> callback) {
        // Copied so the removals and additions below do not change the caller's map.
        HashMap<String, String> queryParameters = new HashMap<>(parameters.getQueryParameters());
        Store store;
        Uri.Builder builder;
        String fq = parameters.getQuery();
        boolean fullTextSearch = parameters.isFullTextSearch();

        if (fullTextSearch && StoreConfig.getComponent().isOptional()) {
            StoreConfig.getComponent().getApiClient();
            throw null;
        }

        // An fq parameter that contains "map=" is treated as the search path and replaces the
        // query.
        String fqParam = queryParameters.get("fq");

        if (!AppUtils.isBlank(fqParam) && fqParam.contains("map=")) {
            queryParameters.remove("fq");
            fq = fqParam;
        }

        store = Store.restore(context);

        if (store != null) {
            queryParameters.put("sc", store.getSalesChannel());
        }

        // Pages start at 1: page 2 with limit 10 gives _from 10 and _to 19.
        if (parameters.getPage() != null) {
            int from, to;

            to = parameters.getPage() * parameters.getLimit() - 1;
            from = (parameters.getPage() - 1) * parameters.getLimit();
            queryParameters.put("_from", String.valueOf(from));
            queryParameters.put("_to", String.valueOf(to));
        }

        String url = getSearchUrl();

        // The search endpoint ends with a slash, so a leading slash on the query is removed.
        if (fq != null) {
            url += fq.startsWith("/") ? fq.substring(1) : fq;
        }

        builder = Uri.parse(url).buildUpon();

        // True when the query already carries its own map parameter; in that case "ft" is not
        // added again.
        boolean hasFullTextSearch = (fq != null) && (fq.contains("?map=") || fq.contains("&map="));

        applyFacetParams(fq, builder, parameters.getFilterLinks(), fullTextSearch && !hasFullTextSearch);

        // Express mode drops the sales channel and instead adds two fq filters, one for express
        // delivery and one for availability in the express store's sales channel.
        if (StoreConfig.getComponent().isExpressPreferred()) {
            queryParameters.remove("sc");
            builder.appendQueryParameter("fq", "specificationFilter_3344:Si");

            Store expressStore = Cart.getInstance().getStore().getExpressStore();

            builder.appendQueryParameter("fq", "isAvailablePerSalesChannel_" + expressStore.getSalesChannel() + ":1");

        }

        String key;

        // The map cannot hold the same key twice, so keys may carry a "{{n}}" suffix. For example,
        // "fq{{1}}" and "fq{{2}}" both become "fq", giving two fq parameters.
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            // A category value is sent as an fq term with the "C:" prefix, added only if it is
            // missing.
            if (entry.getKey().equalsIgnoreCase("fq-category")) {
                String category = entry.getValue();

                builder.appendQueryParameter("fq", (category.startsWith("C:") ? "" : "C:") + category);
            } else {
                key = entry.getKey().replaceAll("\\{\\{[0-9]+\\}\\}", "");
                builder.appendQueryParameter(key, entry.getValue());
            }
        }

        // A changing value makes each request URL different.
        builder.appendQueryParameter("no-cache", String.valueOf(System.nanoTime()));

        HashMap<String, String> headers = new HashMap<>();

        headers.put("API-Search-Version", "1.0.3");
        headers.put("X-APP-Package", "com.example.android.vtex");
        headers.put("Janis-Client", "examplestore");

        Uri uri = builder.build();
        // inner_sort_by_id only turns on sorting by the ids in the query; it is removed from the
        // URI before sending.
        boolean sortProductsByIdsInQuery = !AppUtils.isBlank(uri.getQueryParameter("inner_sort_by_id"));

        // The query is rebuilt with every parameter except inner_sort_by_id, keeping repeated
        // values.
        if (sortProductsByIdsInQuery) {
            String field;
            builder = uri.buildUpon();
            builder.clearQuery();

            for (String paramName : uri.getQueryParameterNames()) {
                field = paramName;

                if (!"inner_sort_by_id".equals(field)) {
                    for (String paramValue : uri.getQueryParameters(paramName)) {
                        builder.appendQueryParameter(field, paramValue);
                    }
                }
            }

            uri = builder.build();
        }
        // Copies into final locals so the lambda below can capture them.
        final Uri finalUri = uri;
        final boolean finalFullTextSearch = fullTextSearch;
        final String finalSearchText = fq;
        final ProductSearchParameters finalParameters = parameters;
        final boolean finalSortProductsByIdsInQuery = sortProductsByIdsInQuery;

        // The search runs only after promotions and colors have loaded or failed.
        runWithPromotions(context, () -> requestProductSearch(context, headers, finalUri, callback, finalFullTextSearch, finalParameters, finalSearchText, finalSortProductsByIdsInQuery));
    }

    /**
     * Requests the store's map-stores URL with the default app headers.
     */
    public static Call fetchMapStores(Store store, Callback callback) {
        final HashMap<String, String> headers = getDefaultHeaders();

        return HttpClient.get(store.getMapStoresUrl(), null, headers, callback);
    }

    /**
     * Registers the device for the signed-in user with a PUT that carries the email, the sign-in
     * type and the token. The device id is appended to the path. If reading it throws, the request
     * goes out without an id.
     */
    public static void registerDevice(Context context, Callback callback) {
        User user = User.getInstance(context);
        HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();
        HashMap<String, String> params = new HashMap<>();

        params.put("email", user.getEmail());

        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "examplestore");
        headers.put("X-Auth", user.getSignInLoginType());
        headers.put("X-Token", user.getSignInToken());
        headers.put("X-APP-Package", "com.example.android.vtex");

        StringBuilder url = new StringBuilder("https://front.janis.in/api/2/customer/device/");

        try {
            CampaignResolver campaignResolver = new CampaignResolver(context);

            url.append(campaignResolver.getDeviceId());
        } catch (Exception e) {
            /* not error */
        }

        HttpClient.put(url.toString(), params, headers, callback);
    }

    /**
     * Sets the image size after "/ids/<id>": "/ids/123" with 500 by 500 gives "/ids/123-500-500",
     * and an existing size, as in "/ids/123-10-19", is replaced. A path without "/ids/<digits>"
     * comes back normalized only.
     */
    public static String replaceImageSize(String path, int from, int to) {
        // Strips accents and other non-ASCII characters before setting the size after "/ids/<id>"
        String normalizedPath = Normalizer.normalize(path, Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");
        // Group 1 is "/ids/" plus the id, and group 2 is an optional size suffix, which is dropped
        // when the new size is written.
        Matcher m = Pattern.compile("(/ids/[0-9]+)(-[0-9]+-[0-9]+)?").matcher(normalizedPath);

        // find() must run before group(1) can be read.
        return m.find() ? m.replaceAll(m.group(1) + "-" + from + "-" + to) : normalizedPath;
    }

    /**
     * With an active cart the search goes to the autocomplete endpoint from the string resource,
     * formatted with the store hostname or the default client name. Otherwise it runs a full-text
     * search for page 1 with 10 results.
     */
    public static void quickSearch(Context context, String searchText, ResponseCallback<ProductSearchResults> callback) {
        StoreConfig storeConfig = StoreConfig.getComponent();

        storeConfig.getApiClient();

        if (storeConfig.isCartActive()) {
            Store store = Store.restore(context);
            String contractAppName = "examplestore";

            // A blank hostname keeps the default client name.
            if (store != null && !AppUtils.isBlank(store.getHostname())) {
                contractAppName = store.getHostname();
            }

            String uri = context.getString(R.string.auto_complete_search, contractAppName);

            HttpClient.get(Uri.parse(uri).buildUpon()
                            .appendQueryParameter("productNameContains", searchText).toString(),
                    null, null, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.logWarningWithThrowable("QuickSearch", "Failed quick search request.", e);

                            callback.onError(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ProductSearchResults results = new ProductSearchResults.Builder()
                                    .setResponse(response)
                                    .setFullTextSearch(true)
                                    .setQuickSearch(true)
                                    .setSearchText(searchText)
                                    .build();

                            callback.onResponse(results);
                        }
                    });
        } else {
            ProductSearchParameters parameters = new ProductSearchParameters.Builder()
                    .setQuery(searchText)
                    .setPage(1)
                    .setLimit(10)
                    .setFullTextSearch(true)
                    .setQuickSearch(true)
                    .build();

            searchProducts(context, parameters, callback);
        }
    }

    /**
     * Parses a quick search reply in the form that matches the mode used by quickSearch:
     * autocomplete items when the cart is active, product JSON otherwise. A JSON error is logged,
     * and the results built so far are returned.
     */
    public static QuickSearchResults parseQuickSearch(String jsonData, String uri) {
        QuickSearchResults results = new QuickSearchResults();

        try {
            StoreConfig storeConfig = StoreConfig.getComponent();
            storeConfig.getApiClient();

            // Must agree with the check in quickSearch, which decides the shape of the reply.
            if (storeConfig.isCartActive()) {
                JSONArray itemsReturned;
                JSONObject root = new JSONObject(jsonData);

                itemsReturned = root.optJSONArray("itemsReturned");

                // A missing itemsReturned array gives empty results.
                for (int i = 0; itemsReturned != null && i < itemsReturned.length(); i++) {
                    AutoCompleteSearchResult autocompleteResult = AutoCompleteSearchResult.parse(itemsReturned.getJSONObject(i), uri);
                    results.addAutoCompleteResult(autocompleteResult);
                }
            } else {
                ArrayList<Product> products = VtexApi.fetchProductsFromJson(true, jsonData);

                results.addProducts(products);
            }
        } catch (JSONException e) {
            String quickSearchLogTag = "QuickSearch";
            String errorMessage = "An error occurred when parsing quick search response.";
            Log.logWarningWithThrowable(quickSearchLogTag, errorMessage, e);
        }

        return results;
    }

    /**
     * Asks the public auth service for the user behind a token.
     */
    public static Call getAuthenticatedUser(String authToken, Callback responseCallback) {
        HashMap<String, String> params = new HashMap<>();

        // Each space in the token is turned into "+" before it is sent.
        params.put("authToken", authToken.replaceAll(" ", "+"));

        return HttpClient.get("https://vtexid.vtex.com.br/api/vtexid/pub/authenticated/user", params, null, responseCallback);
    }

    /**
     * Rebuilds a search path from a full URL. For example, a URL whose path is
     * "/es/frutas/manzana" with map=c,c gives "frutas/manzana?map=c,c": only the last segments,
     * one per map entry, are kept. Without a map parameter or path segments, the result is "?"
     * followed by the query, or just "?" when there is none.
     */
    public static String getSearchPath(URL url) {
        // defaultString turns a missing query into an empty string, so the result is never
        // "?null".
        String path = "?" + StringUtils.defaultString(url.getQuery());
        Uri uri = Uri.parse(url.toString());
        String mapParam = uri.getQueryParameter("map");
        List<String> segments = uri.getPathSegments();

        if (mapParam != null && !segments.isEmpty()) {
            int mapSize = mapParam.split(",").length;

            // When the segment count already equals the map size, all segments are kept.
            path = TextUtils.join("/", segments.size() != mapSize
                    ? segments.subList(segments.size() - mapSize, segments.size()) : segments) + "?" + uri.getQuery();
        }

        return path;
    }

    /**
     * Fetches one order with the user's login type and token. A 401 maps to onUnauthorized and any
     * other failed status to a null order. A reply that cannot be parsed goes to onError.
     */
    public static void fetchOrder(Context context, String orderId, ResponseCallback<Order> callback) {
        User user = User.getInstance(context);
        HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();

        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "examplestore");
        headers.put("X-Auth", user.getLoginType());
        headers.put("X-Token", user.getToken());
        headers.put("X-APP-Package", "com.example.android.vtex");

        HttpClient.get("https://front.janis.in/api/" + "1/order/vtex/" + orderId, null, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The order is read from the "order" field of the reply.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        callback.onResponse(Order.parseOrder(new JSONObject(response.body().string()).getJSONObject("order")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e.getMessage());
                    }
                } else if (response.code() == 401) {
                    // Failed responses are closed because their bodies are never read.
                    response.close();
                    callback.onUnauthorized();
                } else {
                    response.close();
                    callback.onResponse(null);
                }
            }
        });
    }

    /**
     * Fetches one page of the user's orders. A 401 maps to onUnauthorized; any other failed
     * status, or a reply that cannot be parsed, gives an empty list.
     */
    public static void fetchOrders(final Context context, int page, ResponseCallback<List<Order>> callback) {
        final User user = User.getInstance(context);
        HashMap<String, String> queryParameters = new HashMap<>();
        queryParameters.put("page", String.valueOf(page));

        HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();

        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "examplestore");
        headers.put("X-Auth", user.getLoginType());
        headers.put("X-Token", user.getToken());
        headers.put("X-APP-Package", "com.example.android.vtex");

        Log.logMain("Getting order from " + "https://front.janis.in/api/" + "1/order/vtex" + " using: " + queryParameters.get("auth"));
        Log.logMain("Token: " + queryParameters.get("token"));

        HttpClient.get("https://front.janis.in/api/" + "1/order/vtex", queryParameters, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String hostname = "";
                    Store store = Store.restore(context);

                    // The hostname for parsing comes from the express store when express mode is
                    // preferred, otherwise from the store itself. It stays empty when no store is
                    // saved.
                    if (store != null) {
                        if (StoreConfig.getComponent().isExpressPreferred()) {
                            Store expressStore = store.getExpressStore();

                            if (expressStore != null) {
                                hostname = expressStore.getHostname();
                            }
                        } else {
                            hostname = store.getHostname();
                        }
                    }

                    List<Order> orders;
                    try {
                        // Orders are parsed with the user's email and that hostname.
                        orders = Order.parseOrders(new JSONObject(response.body().string()).getJSONArray("orders"), user.getEmail(), hostname);
                    } catch (JSONException e) {
                        Log.logTaggedWithThrowable("API - Orders", "An error occurred when parsing orders response.", e);
                        orders = new ArrayList<>();
                    }

                    callback.onResponse(orders);
                } else if (response.code() == 401) {
                    response.close();
                    callback.onUnauthorized();
                } else {
                    // Any non-401 failure gives an empty list rather than an error.
                    response.close();
                    callback.onResponse(new ArrayList<>());
                }
            }
        });
    }

    /**
     * Translates a search request URL into the catalog facets URL. Path segments and fq filters
     * become facet path segments, and their map entries are collected in the same order. The
     * joined "map" parameter is written last, and the request is sent with a JSON Accept header.
     */
    private static void fetchFacets(HttpUrl request, Callback callback) {
        List<String> segments, mapArray, fqParamValues;
        Uri.Builder builder;
        String mapParam, categoryPath;
        String[] parts;
        String[] urlParts;
        String[] values;
        String[] mapValues;

        mapArray = new ArrayList<>();
        // Facets are always asked from the current store host, not from the request's host.
        builder = Uri.parse(getStoreBaseUrl() + "/api/catalog_system/pub/facets/search").buildUpon();
        boolean hasCategoryFilter = false;

        // Parameters are handled in the order they appear in the request, which sets the order of
        // segments and map entries.
        for (String paramName : request.queryParameterNames()) {
            switch (paramName) {
                // Takes the last N path segments, where N is the number of map entries. For
                // example, "/busca/frutas/manzana?map=c,c" adds "frutas" and "manzana" with "c"
                // and "c".
                case "map":
                    segments = request.pathSegments();
                    mapParam = request.queryParameter(paramName);
                    mapValues = new String[]{};

                    if (mapParam != null) {
                        mapValues = mapParam.split(",");
                    }

                    // The subList is taken from the end, so leading segments without a map entry
                    // are dropped.
                    List<String> subList = segments.subList(segments.size() - mapValues.length, segments.size());

                    for (int index = 0; index < mapValues.length; index++) {
                        builder.appendPath(subList.get(index));
                        mapArray.add(mapValues[index]);
                    }
                    break;
                // Each fq value has the form key:value; the value is added as a path segment and
                // the key picks the map entry.
                case "fq":
                    fqParamValues = request.queryParameterValues(paramName);
                    String param, key;

                    for (int index = 0; index < fqParamValues.size(); index++) {
                        // Values without a ":" have no second part to read.
                        parts = fqParamValues.get(index).split(":");
                        param = parts[1];

                        builder.appendPath(param);

                        key = parts[0];

                        // A category value such as "/1/23/" adds one "c" per non-blank part, here
                        // two.
                        if ("c".equalsIgnoreCase(key)) {
                            values = param.split("/");

                            for (String value : values) {
                                if (!AppUtils.isBlank(value)) {
                                    mapArray.add("c");
                                }
                            }
                        } else if ("H".equalsIgnoreCase(key)) {
                            // Key "H" maps to product clusters; any other key is used as its own
                            // map entry.
                            mapArray.add("productClusterIds");
                        } else {
                            mapArray.add(key);
                        }
                    }
                    break;
                // A "link" parameter such as "/frutas/manzana?map=c,c" adds each non-blank path
                // part with the map entry at the same index.
                case "link":
                    categoryPath = request.queryParameter(paramName);

                    if (categoryPath != null && !AppUtils.isBlank(categoryPath)) {
                        urlParts = categoryPath.split("\\?");
                        categoryPath = urlParts[0];
                        if (categoryPath.startsWith("/")) {
                            categoryPath = categoryPath.substring(1);
                        }

                        parts = categoryPath.split("/");
                        mapParam = request.queryParameter(paramName);
                        // The map values are read from the text after the "?" in the link.
                        mapValues = mapParam.split("\\?")[1].replace("map=", "").split(",");

                        for (int index = 0; index < parts.length; index++) {
                            param = parts[index];

                            // A blank part is skipped, and its map entry is skipped with it.
                            if (!AppUtils.isBlank(param)) {
                                builder.appendPath(param);
                                mapArray.add(mapValues[index]);
                            }
                        }

                        // Marks that a category path was given, which stops the default
                        // "Categories" segment from being added.
                        hasCategoryFilter = true;
                    }
                    break;
            }
        }

        // A plain search path without a category link asks for the "Categories" facet, mapped as a
        // category.
        if ((request.encodedPath().endsWith("search") || request.encodedPath().endsWith("search/")) && !hasCategoryFilter) {
            builder.appendPath("Categories");
            mapArray.add("c");
        }

        // With no map entries the URL carries no map parameter.
        if (!mapArray.isEmpty()) {
            builder.appendQueryParameter("map", TextUtils.join(",", mapArray));
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpClient.get(builder.toString(), null, headers, callback);
    }

    /**
     * Fetches the facets for a search request and parses them into filters. A network failure
     * gives an empty list rather than an error, and a null body is parsed as an empty string,
     * which also gives an empty list.
     */
    public static void fetchFilters(final Context context, String searchText, HttpUrl request, boolean strict, final ResponseCallback<List<Filter>> callback) {
        if (strict && StoreConfig.getComponent().isOptional()) {
            StoreConfig.getComponent().getApiClient();
            throw null;
        }

        // parseFacets also receives the original request, so it can match the category tree
        // against its path or "link" parameter.
        fetchFacets(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Failure is reported as no filters, so the filter screen gets an empty result.
                callback.onResponse(new ArrayList<>());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once here, logged, and then passed to the parser.
                String body = (response.body() != null) ? response.body().string() : "";

                Log.logTagged("Search-Filter", body);

                callback.onResponse(parseFacets(context, request, body));
            }
        });
    }

    /**
     * Requests the category tree. With checkout open it uses the front API endpoint and the
     * default app headers; otherwise it uses baseUrl plus the tree path and a fresh header map. In
     * both cases the config's request headers are copied in last.
     */
    public static Call fetchCategoryTree(Callback responseCallback) {
        StringBuilder url;

        // The same check picks both the URL and the starting headers, so they always match.
        if (StoreConfig.getComponent().isCheckoutOpen()) {
            url = new StringBuilder(categoryTreeUrl);
        } else {
            // baseUrl was set during class initialization or by setBaseUrl.
            url = new StringBuilder().append(baseUrl);

            url.append("/api/catalog_system/pub/category/tree/5?json");
        }

        HashMap<String, String> headers;

        if (StoreConfig.getComponent().isCheckoutOpen()) {
            headers = getDefaultHeaders();
        } else {
            headers = new HashMap<>();
        }

        headers.put("Content-type", "application/json");
        headers.put("X-APP-Package", "com.example.android.vtex");

        // Copied last, so config headers replace any header set above with the same name.
        for (Map.Entry<String, String> header : StoreConfig.getComponent().getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue());
        }

        return HttpClient.get(url.toString(), null, headers, responseCallback);
    }

    /**
     * Fetches the active banners for a section. The platform parameter comes from the express
     * store when express mode is preferred and it has a non-blank value, then from the store, and
     * finally from the config version. A failed status is reported through onError with the status
     * message.
     */
    public static void fetchBanners(final String section, final ResponseCallback<List<Banner>> callback) {
        final HashMap<String, String> headers = StoreConfig.getComponent().getRequestHeaders();

        headers.put("Content-type", "application/json");
        headers.put("Janis-Client", "examplestore");
        headers.put("X-APP-Package", "com.example.android.vtex");

        HashMap<String, String> queryParameters = new HashMap<>();

        queryParameters.put("onlyCurrentActive", "true");
        queryParameters.put("section", section);

        // With no saved store the platform falls back to the config version.
        Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        String bannersPlatform = null;

        if (store != null) {
            if (StoreConfig.getComponent().isExpressPreferred()) {
                Store expressStore = store.getExpressStore();
                if (expressStore != null && !AppUtils.isBlank(expressStore.getBannersPlatform())) {
                    bannersPlatform = expressStore.getBannersPlatform();
                }
            }
            // A blank express value, or express mode being off, falls through to the store's own
            // platform.
            if (bannersPlatform == null && !AppUtils.isBlank(store.getBannersPlatform())) {
                bannersPlatform = store.getBannersPlatform();
            }
        }
        queryParameters.put("platform", (bannersPlatform == null) ? StoreConfig.getComponent().getVersion() : bannersPlatform);

        HttpClient.get(bannersUrl, queryParameters, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed only for successful replies; other responses are
                // closed first.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onResponse(Banner.parseBanners(response.body().string()));
                } else {
                    response.close();
                    callback.onError(response.message());
                }
            }
        });
    }

    /**
     * Builds a category search path from the category names. Spaces become hyphens, commas are
     * removed and accents are stripped, with one "c" map entry per name. For example, "Frutas y
     * Verduras" and then "Manzanas" give "Frutas-y-Verduras/Manzanas?map=c,c".
     */
    public static String buildCategoryUrl(String mainCategoryPath, String subCategoryName, List<String> mainCategoryIDs, List<String> subCategoryIDs) {
        StringBuilder builder = new StringBuilder();

        // Parent names come first in the path, each followed by a slash.
        for (String categoryID : mainCategoryIDs) {
            builder.append(StringUtils.stripAccents(categoryID.replace(" ", "-").replace(",", "")));
            builder.append("/");
        }

        // The main category is the last path segment.
        builder.append(StringUtils.stripAccents(mainCategoryPath.replace(" ", "-").replace(",", "")));
        builder.append("?");
        builder.append("map");
        builder.append("=");

        // One entry per parent plus one for the main category, separated by commas with no
        // trailing comma.
        for (int i = 0; i < mainCategoryIDs.size() + 1; i++) {
            builder.append("c");
            if (i != mainCategoryIDs.size()) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    /**
     * For example, "leche" gives "leche?map=ft", a full-text search path.
     */
    public static String getFullTextPath(String searchTerm) {
        return searchTerm + "?map=ft";
    }

    /**
     * Builds the common app headers: client, OS, OS version, device model and app version. It also
     * adds a request id and time. If encoding fails, the id and time headers are left out and the
     * rest are still returned.
     */
    public static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Janis-Client", "examplestore");

        headers.put("App-OS", "Android");
        headers.put("App-OS-Version", Build.VERSION.RELEASE);
        headers.put("App-Device", Build.MODEL);
        headers.put("App-Version", "1.4.3");

        try {
            // Seconds since the epoch, shared by Request-Id and Request-Time.
            String requestTime = String.valueOf((new DateTime()).getMillis() / 1000);
            byte[] bytesToEncode = requestTime.getBytes("UTF-8");

            // The id is 5 random characters, the Base64 of the time string and 16 more random
            // characters.
            headers.put("Request-Id", AppUtils.randomAlphanumeric(5)
                    + Base64.encodeToString(bytesToEncode, Base64.NO_WRAP)
                    + AppUtils.randomAlphanumeric(16));
            headers.put("Request-Time", requestTime);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            /* do nothing */
        }

        return headers;
    }

    /**
     * Replaces the host that fetchCategoryTree uses when checkout is closed.
     */
    public static void setBaseUrl(String baseUrl) {
        VtexApi.baseUrl = baseUrl;
    }

    /**
     * Returns the store host used by storeBaseUrl and getCategoryTree and also stores it in
     * baseUrl. The store name is read from the saved store but does not change the result while
     * the default host is not blank.
     */
    public static String resolveStoreUrl() {
        final Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        String storeName = "examplestore";

        if (store != null && !AppUtils.isBlank(store.getStoreName())) {
            storeName = store.getStoreName();
        }

        String baseUrl = "https://www.examplestore.example";

        if (AppUtils.isBlank(baseUrl)) {
            baseUrl = "http://" + storeName + ".vtexcommercestable.com.br";
        }

        // Each call overwrites baseUrl, including the call made during class initialization.
        VtexApi.baseUrl = baseUrl;

        return baseUrl;
    }
}
