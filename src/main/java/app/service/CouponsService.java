/*
 * Runs coupon requests through the base request service: it builds each call on the
 * timeout-configured API client and passes it, with the caller's callback, to the shared enqueue
 * helpers. The store card lookup alone returns raw JSON, which is converted to a list of card
 * responses before the caller's callback is invoked. A single lazily created instance is shared.
 */
package app.service;

import app.api.AppUtils;
import app.contracts.ResponseCallback;

import android.content.Context;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Coupon;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.service.params.CouponEnableBody;
import com.dalnetia.vtex.service.params.CouponImpressionBody;
import com.dalnetia.vtex.service.response.CIResponse;
import com.dalnetia.vtex.service.response.CouponToggleResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

public class CouponsService extends BaseRequestService {

    /**
     * The context from the first getInstance call is kept for the life of the instance, and later
     * contexts are ignored.
     */
    private static CouponsService instance;

    private CouponsService(Context context) {
        super(context, "CouponsService");
    }

    public static CouponsService getInstance(Context context) {
        if (instance == null) {
            instance = new CouponsService(context);
        }
        return instance;
    }

    /**
     * Sends true for all of the client's coupons; there is no per-coupon choice here.
     */
    public void activateCoupon(String clientCI, final ResponseCallback<CouponToggleResponse> callback) {
        Call<CouponToggleResponse> call = ApiClient.timeoutApi().enableAllCoupons(clientCI, new CouponEnableBody(true));

        enqueueCall(call, callback);
    }

    public void fetchCiNumbers(String clientCI, final ResponseCallback<List<CIResponse>> callback) {

        // Default store name, used when no store is saved or its name is blank.
        String storeName = "sampleshop";

        // Reads the saved store through the application singleton's context instead of one passed
        // by the caller.
        Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        if (store != null && !AppUtils.isBlank(store.getStoreName())) {
            storeName = store.getStoreName();
        }
        Call<JsonElement> call = ApiClient.timeoutApi().getStoreCards(clientCI,storeName);

        enqueueJsonCall(call, new ResponseCallback<JsonElement>() {
            @Override
            public void onResponse(JsonElement result) {
                Gson gson = new Gson();
                // The response is expected to be a JSON array, and Arrays.asList wraps it as a
                // fixed-size list, so the callback cannot add or remove entries.
                CIResponse[] CIArray = gson.fromJson(result, CIResponse[].class);
                callback.onResponse(Arrays.asList(CIArray));
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            // Errors and unauthorized responses are forwarded unchanged, so only successful
            // responses are converted.
            @Override
            public void onUnauthorized() {
                callback.onUnauthorized();
            }
        });
    }

    public void fetchCoupons(String clientNumber, final ResponseCallback<List<Coupon>> callback) {
        Call<List<Coupon>> call = ApiClient.timeoutApi().getCoupons(clientNumber);

        enqueueCall(call, callback);
    }

    /**
     * The enabled flag goes in the request body, so the same call turns the coupon on or off.
     */
    public void toggleCoupon(String clientNumber, String couponNumber, boolean isEnabled,
                             final ResponseCallback<CouponToggleResponse> callback) {
        Call<CouponToggleResponse> call = ApiClient.timeoutApi().updateCoupon(clientNumber,
                couponNumber,
                new CouponEnableBody(isEnabled));

        enqueueCall(call, callback);
    }

    public void updateImpression(
            String clientCI,
            boolean seen,
            final ResponseCallback<CouponToggleResponse> callback) {

        // Records whether the client has seen the coupons, keyed by document number rather than
        // client number.
        Call<CouponToggleResponse> call = ApiClient.timeoutApi().updateImpressions(clientCI, new CouponImpressionBody(seen));

        enqueueCall(call, callback);
    }
}
