/*
 * Builds one Retrofit API proxy per remote service, each on its own OkHttp client created on first
 * use and then reused from a static field. Every client first runs the header interceptor chosen
 * for its service, then records the request URL with the crash reporter, then a network logger
 * that writes headers and bodies only in debuggable builds. Responses are converted with a default
 * Gson instance. Only the coupon client sets explicit connect, read and write timeouts; the others
 * keep OkHttp's defaults.
 */
package app.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.dalnetia.vtex.CustomApplication;
import com.google.gson.GsonBuilder;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.api.CrashReporter;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Sixty seconds, in milliseconds; only the coupon client applies it.
     */
    private final static Long timeoutMillis = 60 * 1000L;

    private static ColorApi defaultApi = null;
    private static PromotionApi promotionFileApi = null;
    private static ShoppingListApi janisApi = null;
    private static CouponApi timeoutApi = null;
    private static CustomCategoryApi mercaldasApi = null;
    private static CartTypeApi cartTypeApi = null;
    private static CollectionApi catalogApi = null;
    private static AppAvailabilityApi appAvailabilityApi = null;
    private static WebShopButtonVisibilityApi webShopButtonApi = null;
    private static AdvertisementApi advertisementApi = null;
    private static VtexSessionApi vtexSessionApi = null;

    /**
     * Every service except coupons goes through here and passes null, so no timeout is overridden.
     */
    private static Retrofit newRetrofit(Interceptor interceptor, String baseUrl) {
        return newRetrofitWithTimeout(interceptor, baseUrl, null);
    }

    // A null timeout keeps the client's default timeouts.
    private static Retrofit newRetrofitWithTimeout(
            Interceptor interceptor, String baseUrl, Long timeoutMillis) {
        // Application interceptors run in the order added, so the URL logger sees the header
        // interceptor's request. In debuggable builds the network interceptor logs headers and
        // full bodies as sent.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(ApiClient::logRequestUrl)
                .addNetworkInterceptor(new HttpLoggingInterceptor()
                        .setLevel((CustomApplication.getInstance().getApplicationInfo().flags
                                & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                                ? HttpLoggingInterceptor.Level.BODY
                                : HttpLoggingInterceptor.Level.NONE));
        if (timeoutMillis != null) {
            builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        final OkHttpClient client = builder.build();
        // A plain GsonBuilder is used, so no custom type adapters, such as DateTypeAdapter, are
        // registered for these clients.
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .baseUrl(baseUrl)
                .client(client)
                .build();
    }

    /**
     * The base URL comes from a string resource, which is read only when the proxy is first
     * created.
     */
    static AdvertisementApi advertisementApi() {
        if (advertisementApi == null) {
            advertisementApi = newRetrofit(new JsonHeaderInterceptor(),
                    CustomApplication.getInstance().getString(R.string.advertisements_base_url))
                    .create(AdvertisementApi.class);
        }
        return advertisementApi;
    }

    /**
     * Several services share one base URL, but each gets its own client and proxy instance.
     */
    static AppAvailabilityApi appAvailabilityApi() {
        if (appAvailabilityApi == null) {
            appAvailabilityApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://www.shop.example")
                    .create(AppAvailabilityApi.class);
        }
        return appAvailabilityApi;
    }

    static CartTypeApi cartTypeApi() {
        if (cartTypeApi == null) {
            cartTypeApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://www.shop.example")
                    .create(CartTypeApi.class);
        }
        return cartTypeApi;
    }

    static CollectionApi catalogApi() {
        if (catalogApi == null) {
            catalogApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://www.shop.example")
                    .create(CollectionApi.class);
        }
        return catalogApi;
    }

    static ColorApi defaultApi() {
        if (defaultApi == null) {
            defaultApi = newRetrofit(
                    new JsonHeaderInterceptor(), CustomApplication.getInstance().getString(R.string.colors_base_url))
                    .create(ColorApi.class);
        }
        return defaultApi;
    }

    /**
     * Uses the client-header interceptor and the sixty-second timeouts; this is the only proxy
     * built with explicit timeouts.
     */
    static CouponApi timeoutApi() {
        if (timeoutApi == null) {
            timeoutApi = newRetrofitWithTimeout(
                    new ClientHeaderInterceptor(), CustomApplication.getInstance().getString(R.string.coupons_base_url),
                    timeoutMillis)
                    .create(CouponApi.class);
        }
        return timeoutApi;
    }

    static CustomCategoryApi mercaldasApi() {
        if (mercaldasApi == null) {
            mercaldasApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://www.shop.example")
                    .create(CustomCategoryApi.class);
        }
        return mercaldasApi;
    }

    /**
     * The context is used only on the first call, when the auth-header interceptor is built; later
     * calls return the cached proxy and ignore their argument.
     */
    static ShoppingListApi janisApi(Context context) {
        if (janisApi == null) {
            janisApi = newRetrofit(
                    new AuthHeaderInterceptor(context), "https://front.platform.example/api/")
                    .create(ShoppingListApi.class);
        }
        return janisApi;
    }

    /**
     * Retrofit requires a base URL that has a path to end in a slash, so this base and the
     * front-end base keep their trailing slash so that relative endpoint paths resolve under them.
     */
    static PromotionApi promotionFileApi() {
        if (promotionFileApi == null) {
            promotionFileApi = newRetrofit(
                    new JsonHeaderInterceptor(),
                    "https://s3.amazonaws.com/platform-shop-prod/promotion-file/")
                    .create(PromotionApi.class);
        }
        return promotionFileApi;
    }

    static VtexSessionApi vtexSessionApi() {
        if (vtexSessionApi == null) {
            vtexSessionApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://shop.vtexcommercestable.example")
                    .create(VtexSessionApi.class);
        }
        return vtexSessionApi;
    }

    static WebShopButtonVisibilityApi webShopButtonApi() {
        if (webShopButtonApi == null) {
            webShopButtonApi = newRetrofit(
                    new JsonHeaderInterceptor(), "https://www.shop.example")
                    .create(WebShopButtonVisibilityApi.class);
        }
        return webShopButtonApi;
    }

    /**
     * Reports the full URL of each request, query string included, to the crash reporter, then
     * passes the request on unchanged and returns the server's response.
     */
    private static Response logRequestUrl(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        CrashReporter.logApiUsage(request.url().toString());
        return chain.proceed(request);
    }
}
