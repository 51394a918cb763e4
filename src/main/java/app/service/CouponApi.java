/*
 * Retrofit interface for coupon endpoints: listing a client's coupon offers, switching one or all
 * of them on or off, recording whether coupons were seen, and looking up store cards by document
 * number. Most paths are relative to the client's base URL.
 */
package app.service;

import com.dalnetia.vtex.models.Coupon;
import com.dalnetia.vtex.service.params.CouponEnableBody;
import com.dalnetia.vtex.service.params.CouponImpressionBody;
import com.dalnetia.vtex.service.response.CouponToggleResponse;
import com.google.gson.JsonElement;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CouponApi {
    @PUT("clients/{clientCI}")
    Call<CouponToggleResponse> updateImpressions(
            @Path("clientCI") String clientCI,
            @Body CouponImpressionBody couponImpressionBody);

    /**
     * The absolute URL overrides the Retrofit base URL, so this call goes to a separate host, with
     * the document and store passed as query parameters.
     */
    @GET("https://ecommerce.cardshop.example/food/fz/getTarjetas.php")
    Call<JsonElement> getStoreCards(@Query("documento") String ci, @Query("tienda") String store);

    /**
     * Switches every coupon of the client at once, with the flag carried in the body.
     */
    @PUT("clients/{clientCI}/all-coupons")
    Call<CouponToggleResponse> enableAllCoupons(
        @Path("clientCI") String clientCI,
        @Body CouponEnableBody couponEnableBody);

    @GET("clients/{clientNumber}/coupons-offers")
    Call<List<Coupon>> getCoupons(@Path("clientNumber") String clientNumber);

    /**
     * Switches a single coupon, named by client and coupon number, on or off.
     */
    @PUT("clients/{clientNumber}/coupons-offers/{couponNumber}")
    Call<CouponToggleResponse> updateCoupon(
        @Path("clientNumber") String clientNumber,
        @Path("couponNumber") String couponNumber,
        @Body CouponEnableBody couponEnableBody);
}
