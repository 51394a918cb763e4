/*
 * Follows the past-orders flow from the mini cart through CartSyncSummaryActivity and back into
 * Main, checking the merged cart. A signed-in Main is launched and its mini cart is opened. The
 * "Agregar productos de mis pedidos" button starts the summary activity, which the test builds by
 * hand from that intent. The summary's result is then fed back to Main, and the screen and saved
 * quantities are checked.
 */
package com.dalnetia.vtex.cart;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.activities.CartSyncSummaryActivity;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static com.dalnetia.vtex.cart.Shop.savedCart;
import static com.dalnetia.vtex.cart.Shop.shownTexts;
import static com.dalnetia.vtex.cart.Shop.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Synchronising the cart with past orders. */
public class CartSyncTest extends AppTestCase {

    @Test
    public void pastOrdersGoIntoTheCart() throws Exception {
        Shop.signIn(context(), "ana@example.com", 86400);
        Main main = launchMain("Norte").get();
        main.findViewById(R.id.minicartIcon).performClick();
        idle(1000);
        // The button is found by its label among the mini cart's buttons; only a shown one is
        // clicked.
        for (Button button : views(main.findViewById(R.id.minicart), Button.class)) {
            if (button.isShown() && button.getText().toString().equals("Agregar productos de mis pedidos")) {
                button.performClick();
            }
        }
        Intent intent = nextStarted(main);
        assertEquals(CartSyncSummaryActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not launch started activities, so the summary activity is built from
        // the intent Main produced.
        Activity sync = Robolectric.buildActivity(CartSyncSummaryActivity.class, intent).setup().get();
        // Accept becomes enabled only once the orders have loaded, which is also when their
        // summaries are on screen.
        waitUntil(() -> sync.findViewById(R.id.cartSyncAccept).isEnabled(), 10000);
        assertTrue(shownTexts(sync.getWindow().getDecorView()).containsAll(List.of("Pedido 501003 del 20/07/2024 (3 productos)",
                "Pedido 501002 del 11/06/2024 (1 productos)", "Pedido 501001 del 02/05/2024 (3 productos)")));
        sync.findViewById(R.id.cartSyncAccept).performClick();
        // Hands the summary's result back to Main the way Android would when the summary finishes.
        shadowOf(main).receiveResult(intent, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        idle(2000);

        assertEquals("CART_SYNC", screen(main));
        // The saved cart after accepting holds the quantities from the orders, with 1061 at 6.
        assertEquals(Map.of("1011", 2, "1061", 6, "1101", 3, "1121", 2, "1051", 1, "1161", 1, "1191", 1), savedCart(main));
        List<String> shown = shownTexts(main.findViewById(R.id.fragmentContent));
        assertEquals("Agregamos a tu carrito los productos de tus pedidos", shown.get(0));
        assertTrue(shown.get(1).contains("6 × Leche Entera La Vaquita 1 L"));
    }
}
