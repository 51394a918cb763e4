package com.dalnetia.vtex.cart;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubs.StandInServer;

import static com.dalnetia.vtex.cart.Shop.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying by QR code, with the checkout setting on. */
public class QrPaymentTest extends AppTestCase {

    /**
     * Builds the scanned text by Base64-encoding the UTF-8 JSON with NO_WRAP, so the query value
     * stays on one line with no line breaks inside the URL.
     */
    private static String qr(String paymentJson) {
        return "https://pagos.examplestore.example/qr?payment="
                + Base64.encodeToString(paymentJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Starts the scanner from the toolbar and hands Main the code it read, as a QR code. */
    private static void scan(Main main, String contents) {
        // The camera permission is granted before the toolbar tap that starts the scanner.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scannerIcon).performClick();
        // nextStarted yields the scanner intent Main just started, and receiveResult answers it
        // with RESULT_OK and the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        Intent scanner = nextStarted(main);
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Gives the payment request and its reply time to finish before the test asserts.
        idle(2000);
    }

    private static Main signedIn() {
        // Turns on the checkout setting, then signs in with a token valid for 86400 seconds (one
        // day), then launches Main for the "Norte" store.
        configure("checkoutEnabled", true);
        Shop.signIn(context(), "ana@example.com", 86400);
        return launchMain("Norte").get();
    }

    @Test
    public void scannedPaymentOpensItsPaymentPage() {
        Main main = signedIn();

        scan(main, qr("{\"paymentId\":\"PAY-7001\"}"));

        assertEquals("QR_PAYMENT", screen(main));
        WebView page = views(main.findViewById(R.id.fragmentContent), WebView.class).get(0);
        // The payment id goes into the path, and the email is URL-encoded in the query ("@"
        // becomes "%40"), followed by app=1.
        assertEquals("https://www.examplestore.example/payment/PAY-7001?email=ana%40example.com&app=1",
                shadowOf(page).getLastLoadedUrl());
        // The generate call must carry both the scanned payment id and the signed-in email.
        assertTrue(StandInServer.received().contains(
                "POST front.platform.example/api/2/generate/payment {\"paymentId\":\"PAY-7001\",\"email\":\"ana@example.com\"}"));
    }

    @Test
    public void codeWithoutAPaymentIsRefused() {
        Main main = signedIn();

        // The URL has a query but no payment parameter, so the app shows the invalid-code toast
        // and sends nothing.
        scan(main, "https://pagos.examplestore.example/qr?pago=1");

        assertEquals("El código QR no es válido", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.received().stream().noneMatch(line -> line.contains("generate/payment")));
    }

    @Test
    public void codeWithBrokenBase64IsRefused() {
        Main main = signedIn();

        // A lone "A" is not a complete Base64 group, so decoding fails and the code is refused the
        // same way.
        scan(main, "https://pagos.examplestore.example/qr?payment=A");

        assertEquals("El código QR no es válido", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.received().stream().noneMatch(line -> line.contains("generate/payment")));
    }

    @Test
    public void unknownPaymentShowsTheError() {
        Main main = signedIn();

        scan(main, qr("{\"paymentId\":\"PAY-9999\"}"));

        assertEquals("No se pudo procesar el pago con QR", ShadowToast.getTextOfLatestToast());
        assertEquals("HOME", screen(main));
    }

    @Test
    public void expiredTokenIsRenewedOnceAndThePaymentRetried() {
        Main main = signedIn();
        // Overwrites the stored token with one that expired 60 seconds ago.
        context().getSharedPreferences("user", 0).edit()
                .putString("token", StandInServer.tokenFor("ana@example.com", -60)).commit();
        // Clearing the User singleton lets the expired token in preferences take effect for the
        // scan.
        User.destroyInstance();

        scan(main, qr("{\"paymentId\":\"PAY-7002\"}"));

        assertEquals("QR_PAYMENT", screen(main));
        // Exactly two generate calls are expected: one refused for the expired token and one retry
        // after renewal. A third call would mean more than one renewal.
        assertEquals(2, StandInServer.received().stream().filter(line -> line.contains("generate/payment")).count());
    }
}
