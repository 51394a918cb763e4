package app.contracts;

import com.dalnetia.vtex.views.AdvertisementCallback;

/**
 * Implementers must also provide AdvertisementCallback's methods.
 */
public interface FormListener extends AdvertisementCallback {
    void onFormSubmit();
    void onFormReset();
    void onFormClose();
    void setFormEnabled(boolean enabled);
    void onFormError(String error);
    void onFormText(String text);
}
