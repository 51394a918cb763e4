package com.dalnetia.vtex.service.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to a QR payment request: on success the payment page to open, otherwise the error
 * messages.
 */
public class QrPaymentUrlResponse {
    private boolean success;
    private String redirectUrl;
    private List<String> errorMessages;

    public boolean isSuccess() {
        return success;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<String> getErrorMessages() {
        return errorMessages != null ? errorMessages : new ArrayList<>();
    }
}
