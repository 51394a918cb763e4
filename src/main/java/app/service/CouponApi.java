package app.service;

import com.dalnetia.vtex.models.Coupon;
import com.dalnetia.vtex.service.params.CouponEnableBody;
import com.dalnetia.vtex.service.params.CouponImpressionBody;
import com.dalnetia.vtex.service.response.CouponToggleResponse;
import com.google.gson.JsonElement;

import java.util.List;

public interface CouponApi {
    /**
     * Impressions and all-coupons are keyed by CI, while the coupon list and single-coupon updates
     * use a client number.
     */
    @n7.p_2("clients/{clientCI}")
    l7.b_2<CouponToggleResponse> updateImpressions(
            @n7.s_2("clientCI") String clientCI,
            @n7.a_2 CouponImpressionBody couponImpressionBody);

    /**
     * Unlike the other calls, this one names a full address on another host, with the document and
     * store as query values.
     */
    @n7.f_2("https://ecommerce.cardshop.example/food/fz/getTarjetas.php")
    l7.b_2<JsonElement> getStoreCards(@n7.t_2("documento") String ci, @n7.t_2("tienda") String store);

    @n7.p_2("clients/{clientCI}/all-coupons")
    l7.b_2<CouponToggleResponse> enableAllCoupons(
        @n7.s_2("clientCI") String clientCI,
        @n7.a_2 CouponEnableBody couponEnableBody);

    @n7.f_2("clients/{clientNumber}/coupons-offers")
    l7.b_2<List<Coupon>> getCoupons(@n7.s_2("clientNumber") String clientNumber);

    @n7.p_2("clients/{clientNumber}/coupons-offers/{couponNumber}")
    l7.b_2<CouponToggleResponse> updateCoupon(
        @n7.s_2("clientNumber") String clientNumber,
        @n7.s_2("couponNumber") String couponNumber,
        @n7.a_2 CouponEnableBody couponEnableBody);
}
