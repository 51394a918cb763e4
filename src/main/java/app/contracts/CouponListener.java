/*
 * Coupon callbacks for loading, errors, applying, removing and clearing, plus a load result
 * carrying the code, an int status and the coupons.
 */
package app.contracts;

import com.dalnetia.vtex.models.Coupon;

import java.util.List;

/**
 * Implementers must also provide everything declared in CouponsListener.
 */
public interface CouponListener extends CouponsListener {
    void onCouponsLoading();
    void onCouponError(String error);
    void onCouponApplied(Coupon coupon);
    void onCouponsLoaded(String code, int status, List<Coupon> coupons);

    void onCouponsCleared();

    void onCouponRemoved();
}
