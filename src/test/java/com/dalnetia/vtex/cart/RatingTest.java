/*
 * Tests the app-rating dialog shown after placed orders, with the retry setting on. A placed order
 * is simulated by handing Main the result Checkout returns, request code 325. The order counter in
 * the APP_RATING preferences decides whether the dialog appears. tap always acts on the newest
 * dialog, so each rating step finds the dialog that replaced the previous one.
 */
package com.dalnetia.vtex.cart;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.views.RatingDialog;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.dalnetia.vtex.cart.Shop.deliverResult;
import static com.dalnetia.vtex.cart.Shop.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating the app after the second order, with the retry setting on. */
public class RatingTest extends AppTestCase {

    /** Hands Main the result Checkout gives back once an order is placed. */
    private static void orderPlaced(Main main) {
        // Uses request code 325 with the clear, orderPlaced and fragment extras, as Checkout
        // returns them after an order.
        deliverResult(main, 325, Activity.RESULT_OK, new Intent()
                .putExtra("clear", true).putExtra("orderPlaced", true).putExtra("fragment", "HOME"));
        idle(1000);
    }

    /** Taps the view with the given id on the dialog shown last. */
    private static void tap(int id) {
        // getLatestDialog returns the dialog shown last, so a tap that opens a follow-up dialog
        // moves the next tap onto it.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Gives the dialog time to change before the next tap or assertion.
        idle(1500);
    }

    private static boolean rated() {
        // The APP_RATED flag reads false until something writes it.
        return context().getSharedPreferences("APP_RATING", 0).getBoolean("APP_RATED", false);
    }

    @Test
    public void fiveStarsAfterTheSecondOrderLeadToTheStoreListing() {
        configure("retryEnabled", true);
        // With the counter preset to 1, the order placed next counts as the second one.
        context().getSharedPreferences("APP_RATING", 0).edit().putInt("ORDER_PLACED_COUNTER", 1).commit();
        Main main = launchMain("Norte").get();

        orderPlaced(main);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        // Five stars, then send, then the store button should open the store listing.
        tap(R.id.app_rating_star_5);
        tap(R.id.app_rating_send);
        tap(R.id.app_rating_store_send);

        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The listing URL names the app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=com.mercaldas.android.vtex", market.getDataString());
        assertTrue(rated());
        // The newest dialog's first shown text is the thank-you message.
        assertEquals("¡Gracias por tu calificación!", shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
    }

    @Test
    public void firstOrderAsksNothingAndALowRatingAsksForAComment() {
        configure("retryEnabled", true);
        // No counter is preset, so the first order placed counts as the first.
        Main main = launchMain("Norte").get();

        orderPlaced(main);
        // The first order must not bring up the rating dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        orderPlaced(main);
        // After the second order, three stars and send lead to a comment field instead of the
        // store.
        tap(R.id.app_rating_star_3);
        tap(R.id.app_rating_send);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.app_rating_comment)).setText("Muy lento");
        tap(R.id.app_rating_comment_send);

        assertTrue(rated());
        // A low rating with a comment opens no store listing yet still marks the app as rated.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
    }
}
