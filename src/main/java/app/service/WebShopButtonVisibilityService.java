/*
 * Singleton that fetches the button visibility file on every call, with no cache. The body goes to
 * the callback as it is, 401 maps to onUnauthorized, and other failures map to the generic error.
 */
package app.service;

import android.content.Context;

import com.dalnetia.vtex.models.WebShopButtonVisibility;

import app.contracts.ResponseCallback;

public class WebShopButtonVisibilityService extends BaseRequestService {

    private static WebShopButtonVisibilityService instance;

    private WebShopButtonVisibilityService(Context context) {
        super(context, "WebShopButtonVisibilityService");
    }

    public static WebShopButtonVisibilityService getInstance(Context context) {
        if (instance == null) {
            instance = new WebShopButtonVisibilityService(context);
        }
        return instance;
    }

    public void fetchButtonVisibility(ResponseCallback<WebShopButtonVisibility> callback) {
        enqueueCall(ApiClient.webShopButtonApi().fetchButtonVisibility(), callback);
    }
}
