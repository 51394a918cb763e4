package app.contracts;

/**
 * The coupon page's own actions: changeAccount drops the stored account and goes back to the
 * access page.
 */
public interface CouponsListener {
    void changeAccount();
}
