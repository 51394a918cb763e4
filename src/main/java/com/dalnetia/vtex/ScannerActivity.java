/*
 * Barcode scanner screen that hosts a ZXing DecoratedBarcodeView and forwards each lifecycle, key,
 * permission and saved-state event to a CaptureManager, which drives the camera and decoding. The
 * layout is built in initializeContent before the manager is created, because the manager needs
 * the barcode view. When the intent's PAYMENT_URL_SCAN_MODE flag is true, the description switches
 * to the payment text and loses its icon drawables.
 */
package com.dalnetia.vtex;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mercaldas.android.vtex.R;

public class ScannerActivity extends Activity {
    private CaptureManager captureManager;
    private DecoratedBarcodeView decoratedBarcodeView;

    /**
     * This is protected and returns the view handed to CaptureManager, so an override must still
     * return a DecoratedBarcodeView from its own layout.
     */
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scanner);
        boolean paymentMode = getIntent().getBooleanExtra("PAYMENT_URL_SCAN_MODE", false);
        if(paymentMode){
            TextView description = (TextView)findViewById(R.id.scanner_description);
            description.setText(R.string.scanner_description_payment);
            description.setCompoundDrawables(null,null,null,null);
        }
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decoratedBarcodeView = initializeContent();
        captureManager = new CaptureManager(this, decoratedBarcodeView);
        // Scan options are read from the launching intent, and any saved scanner state is restored
        // before decoding starts.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets first chance at each key, and only keys it does not handle reach
        // the default activity handling.
        return decoratedBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result goes to the manager, which owns the camera that the scan needs.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }


}
