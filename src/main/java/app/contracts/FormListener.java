/*
 * Header and form actions for logo, minicart, search and scanner taps, WhatsApp, phone dialing,
 * plus advertisement callbacks.
 */
package app.contracts;

import com.dalnetia.vtex.views.AdvertisementCallback;

public interface FormListener extends AdvertisementCallback {
    void onLogoClicked();
    void onMinicartClicked();
    void onSearchClicked();
    void onScannerClicked(boolean enabled);
    void openWhatsApp(String error);
    void dialPhone(String text);
}
