package com.dalnetia.vtex.service.response;

/**
 * Reply of a coupon update: the coupon code (PLU) the coupon now has.
 */
public class CouponToggleResponse {
    private long couponCode;

    public long getCouponCode() {
        return couponCode;
    }
}
