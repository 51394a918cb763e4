package com.dalnetia.vtex.service.params;

/**
 * Body that turns one coupon, or every coupon of a client, on or off.
 */
public class CouponEnableBody {
    private final boolean enabled;

    public CouponEnableBody(boolean enabled) {
        this.enabled = enabled;
    }
}
