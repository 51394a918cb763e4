package com.dalnetia.vtex.service.params;

/**
 * Body that records whether the client has seen the coupons.
 */
public class CouponImpressionBody {
    private final boolean seen;

    public CouponImpressionBody(boolean seen) {
        this.seen = seen;
    }
}
