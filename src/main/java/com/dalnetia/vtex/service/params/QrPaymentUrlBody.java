package com.dalnetia.vtex.service.params;

/**
 * Body asking for the payment page of a scanned QR code: the code's content identifies the
 * payment, and the email the paying user.
 */
public class QrPaymentUrlBody {
    private final String paymentId;
    private final String email;

    public QrPaymentUrlBody(String paymentId, String email) {
        this.paymentId = paymentId;
        this.email = email;
    }
}
