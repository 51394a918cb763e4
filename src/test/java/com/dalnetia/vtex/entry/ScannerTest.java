package com.dalnetia.vtex.entry;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.ScannerActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner from the toolbar and its result. The capture screen is started as zxing's
 * IntentIntegrator starts it; the machine has no camera, so the result comes back as the capture
 * screen would hand it.
 */
public class ScannerTest extends AppTestCase {

    /**
     * An EAN-13 code that must open the Aceite de Girasol product; the test also checks that the
     * code is sent in the alternateIds_Ean filter.
     */
    private static final String ACEITE_EAN = "7701234000103";

    @Test
    public void scannerIconAsksForTheCameraThenOpensTheCaptureScreen() {
        Main main = launchMain("Norte").get();

        main.findViewById(R.id.scannerIcon).performClick();
        // Without the camera permission, the tap asks for CAMERA first.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant is recorded on the application before the callback runs, so any permission
        // check made inside the callback sees it granted.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The capture is started as IntentIntegrator starts it: with zxing's request code, with
        // ScannerActivity as its component, and with a formats list that has EAN_13 but not
        // QR_CODE.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getStringExtra("SCAN_FORMATS").contains("EAN_13"));
        assertFalse(scan.intent.getStringExtra("SCAN_FORMATS").contains("QR_CODE"));

        // The capture screen is built from the same intent; the machine has no camera, so zxing
        // shows its camera error dialog.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        idle(1000);
        assertEquals(List.of(main.getString(R.string.scanner_description)), texts(scanner.findViewById(R.id.scanner_description)));
        // Counts the showing dialogs that carry zxing's camera message; exactly one means the
        // camera was opened a single time.
        assertEquals("the capture opens the camera once", 1, cameraErrors());
    }

    @Test
    public void deniedCameraShowsItsMessage() {
        Main main = launchMain("Norte").get();

        main.findViewById(R.id.scannerIcon).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(main.getString(R.string.scannerCameraPermissionReject), ShadowToast.getTextOfLatestToast());
        // A denial must leave no capture screen among the activities started for a result.
        assertFalse(scannerStarted(main));
    }

    @Test
    public void paymentScanAsksForTheQrCode() {
        // With this extra set, the capture screen shows the payment description instead of the
        // product one.
        Intent intent = new Intent(context(), ScannerActivity.class).putExtra("PAYMENT_URL_SCAN_MODE", true);

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();

        assertEquals(List.of(scanner.getString(R.string.scanner_description_payment)), texts(scanner.findViewById(R.id.scanner_description)));
    }

    @Test
    public void scannedEanOpensItsProductAndClosesTheMiniCart() {
        Main main = launchMain("Norte").get();
        // Opens the mini cart first, so the test can check that a scan hides it.
        main.findViewById(R.id.minicartIcon).performClick();
        idle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.minicart).getVisibility());

        scanned(main, ACEITE_EAN, "EAN_13");

        assertEquals("PRODUCT", screen(main));
        assertTrue(contentTexts(main).contains("Aceite de Girasol Sol de Oro"));
        // The code is sent as fq=alternateIds_Ean%3A followed by the code, with the colon
        // URL-encoded.
        assertTrue(StandInServer.received().stream().anyMatch(line -> line.contains("fq=alternateIds_Ean%3A" + ACEITE_EAN)));
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse(main.findViewById(R.id.minicart).isShown());
    }

    /** An unknown EAN-13, a code that is no EAN-13, and a scan given up. */
    @Test
    public void unknownAndInvalidCodesShowTheirMessages() {
        Main main = launchMain("Norte").get();

        // A well-formed EAN-13 that the catalog does not know leaves productNotFound as the only
        // content text.
        scanned(main, "4006381333931", "EAN_13");
        assertEquals(List.of(main.getString(R.string.productNotFound)), contentTexts(main));

        // A CODE_128 result is no EAN-13, so it is rejected as invalid without a lookup message.
        scanned(main, "12345", "CODE_128");
        assertEquals(List.of(main.getString(R.string.invalidCode)), contentTexts(main));

        int screens = main.getFragmentManager().getBackStackEntryCount();
        // A cancelled capture with null data must push no screen.
        shadowOf(main).receiveResult(scan(main).intent, Activity.RESULT_CANCELED, null);
        idle(1000);
        assertEquals(screens, main.getFragmentManager().getBackStackEntryCount());
    }

    /** A QR code is a payment only where checkout is on; elsewhere it is looked up as a product code. */
    @Test
    public void qrCodeGoesToPaymentWhenCheckoutIsOn() {
        Main main = launchMain("Norte").get();

        scanned(main, "https://pagos.example/qr?orden=7", "QR_CODE");
        // With checkout off, the QR content is treated as a product code and rejected as invalid.
        assertEquals(List.of(main.getString(R.string.invalidCode)), contentTexts(main));

        configure("checkoutEnabled", true);
        int screens = main.getFragmentManager().getBackStackEntryCount();
        scanned(main, "https://pagos.example/qr?orden=7", "QR_CODE");
        // With checkout on, the same content goes to payment parsing; it fails there, so the
        // parse-error toast shows and no screen is pushed.
        assertEquals(main.getString(R.string.qr_payment_parse_error), ShadowToast.getTextOfLatestToast());
        assertEquals(screens, main.getFragmentManager().getBackStackEntryCount());
    }

    /** Taps the toolbar's scanner icon, the camera allowed, and returns the capture screen it starts. */
    private static ShadowActivity.IntentForResult scan(Main main) {
        // The camera is granted first, so the tap starts the capture at once instead of asking.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scannerIcon).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Scans the code: the capture screen's result, as it hands it back, then the lookup. */
    private static void scanned(Main main, String contents, String format) {
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        // receiveResult finds the request code by the intent that was started, so scan() must run
        // before each result.
        shadowOf(main).receiveResult(scan(main).intent, Activity.RESULT_OK, result);
        idle(2000);
    }

    private static boolean scannerStarted(Main main) {
        // Pops each intent started for a result until none is left, skipping intents without a
        // component.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && ScannerActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static int cameraErrors() {
        // Uses zxing's own string resource, so the comparison follows whatever text the library
        // ships.
        String message = context().getString(com.google.zxing.client.android.R.string.zxing_msg_camera_framework_bug);
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(message)) {
                count++;
            }
        }
        return count;
    }
}
