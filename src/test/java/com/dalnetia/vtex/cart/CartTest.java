/*
 * Exercises the Cart singleton through Main's product cards and mini cart, checking toasts, the
 * saved cart, simulation requests and what the views show. A test launches Main for a store,
 * optionally with a cart saved beforehand or with flags set, and clicks buttons through
 * Shop.click. It then idles so asynchronous updates and simulations finish before savedCart,
 * shownTexts and StandInServer's recorded requests are compared. The helpers at the top read the
 * latest dialog and open the mini cart with a fixed wait.
 */
package com.dalnetia.vtex.cart;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.StandInServer;

import static com.dalnetia.vtex.cart.Shop.card;
import static com.dalnetia.vtex.cart.Shop.click;
import static com.dalnetia.vtex.cart.Shop.saveCart;
import static com.dalnetia.vtex.cart.Shop.savedCart;
import static com.dalnetia.vtex.cart.Shop.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Quantities from product cards, the mini cart, the cart across restarts and stores. */
public class CartTest extends AppTestCase {

    private static List<String> dialogTexts() {
        return shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static View miniCart(Main main) {
        return main.findViewById(R.id.minicart);
    }

    private static void openMiniCart(Main main) {
        main.findViewById(R.id.minicartIcon).performClick();
        // Opening the mini cart triggers a cart simulation; two seconds lets its answer reach the
        // rows.
        idle(2000);
    }

    @Test
    public void productCardButtonsChangeTheCart() throws Exception {
        Main main = launchMain("Norte").get();
        View card = card(main.getWindow().getDecorView(), "Agua sin Gas Brisa");

        click(card, R.id.itemBuyButton);
        idle(500);
        click(card, R.id.addQuantity);
        idle(500);
        assertTrue(shownTexts(card).toString(), shownTexts(card).contains("2 en el carrito"));
        assertEquals(Map.of("1121", 2), savedCart(main));
        // The badge reads 1 while the only line holds 2 units.
        assertEquals("1", ((TextView) main.findViewById(R.id.minicartQuantity)).getText().toString());

        click(card, R.id.subtractQuantity);
        idle(500);
        assertTrue(shownTexts(card).contains("1 en el carrito"));
        assertEquals(Map.of("1121", 1), savedCart(main));
    }

    @Test
    public void aSoldOutCopyLeavesItsCartLineAlone() throws Exception {
        Main main = launchMain("Norte").get();
        click(card(main.getWindow().getDecorView(), "Agua sin Gas Brisa"), R.id.itemBuyButton);
        idle(500);
        // The copy is taken from the cart's own 1121 line, then its stock is set to 0.
        Sku soldOut = new Sku(Cart.getInstance().getById("1121"));
        soldOut.setStock(0);

        // Adding 2 through a copy with no stock must leave the saved line at its earlier quantity
        // of 1.
        Cart.getInstance().addItemQuantity(soldOut, main, 2, true);

        assertEquals(Map.of("1121", 1), savedCart(main));
    }

    @Test
    public void productCardStopsAtTheProductsCartLimit() throws Exception {
        Main main = launchMain("Norte").get();
        View card = card(main.getWindow().getDecorView(), "Huevos AA Campo Verde");

        click(card, R.id.itemBuyButton);
        idle(500);
        // One buy plus four adds ask for five units; the test expects the cart to stop at 4 and
        // show the limit toast.
        for (int i = 0; i < 4; i++) {
            click(card, R.id.addQuantity);
        }
        idle(500);

        assertEquals("Alcanzaste la cantidad máxima de este producto", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("1091", 4), savedCart(main));
        assertTrue(shownTexts(card).contains("4 en el carrito"));
    }

    @Test
    public void miniCartShowsTheSimulationAndEditsItsRows() throws Exception {
        Main main = launchMain("Norte").get();
        click(card(main.getWindow().getDecorView(), "Agua sin Gas Brisa"), R.id.itemBuyButton);
        click(card(main.getWindow().getDecorView(), "Aceite de Girasol Sol de Oro"), R.id.itemBuyButton);
        idle(500);

        openMiniCart(main);
        List<String> shown = shownTexts(miniCart(main));
        // The first 15 texts cover the header, the minimum-order notice, the totals and the price
        // breakdown.
        assertEquals(List.of("Carrito", "Vaciar carrito", "El pedido mínimo es de $ 20.000", "Total", "$ 9.021", "Ir a pagar",
                "Subtotal", "$ 8.400", "Descuentos", "-$ 690", "Impuestos", "$ 1.311", "Total", "$ 9.021", "Comprar"),
                shown.subList(0, 15));
        assertFalse(main.findViewById(R.id.checkoutButton).isEnabled());
        // 9.021 out of the 20.000 minimum is about 45.1%, shown as 45, and checkout stays
        // disabled.
        assertEquals(45, ((ProgressBar) main.findViewById(R.id.minimumMinicartValueProgress)).getProgress());

        View water = card(miniCart(main), "Agua sin Gas Brisa - Agua sin Gas Brisa 600 ml");
        click(water, R.id.addQuantity);
        idle(1500);
        assertEquals(Map.of("1121", 2, "1051", 1), savedCart(main));
        // Adding a unit in the mini cart sends a new simulation with quantity 2 for the first
        // item.
        assertTrue(receivedStartingWith("POST front.platform.example/api/2/cart/simulate {\"items\":[{\"seller\":\"1\",\"id\":\"1121\",\"quantity\":2},"));

        click(card(miniCart(main), "Agua sin Gas Brisa - Agua sin Gas Brisa 600 ml"), R.id.deleteMinicartItem);
        idle(1500);
        assertEquals(Map.of("1051", 1), savedCart(main));
        assertFalse(shownTexts(miniCart(main)).toString().contains("Agua sin Gas"));

        click(miniCart(main), R.id.emptyCart);
        idle(1500);
        assertTrue(Cart.getInstance().isEmpty());
        assertEquals(Map.of(), savedCart(main));
        assertTrue(shownTexts(miniCart(main)).contains("Tu carrito está vacío"));
    }

    @Test
    public void miniCartEnablesCheckoutFromTheMinimumCartValue() throws Exception {
        saveCart(context(), "1131", 1);
        Main main = launchMain("Norte").get();

        openMiniCart(main);

        // At $ 39.151 the cart is above the 20.000 minimum, so checkout is enabled and the bar
        // reads 100.
        assertTrue(shownTexts(miniCart(main)).toString(), shownTexts(miniCart(main)).contains("$ 39.151"));
        assertTrue(main.findViewById(R.id.checkoutButton).isEnabled());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.minimumMinicartValueProgress)).getProgress());
    }

    @Test
    public void productCardStopsAtTheExpressUnitLimit() throws Exception {
        Main main = launchMain("Norte").get();
        // Express flags are set after launch; the cart must still apply the minQuantity limit of 2
        // to the card.
        configure("expressEnabled", true);
        configure("expressPreferred", true);
        configure("minQuantity", 2);
        View card = card(main.getWindow().getDecorView(), "Agua sin Gas Brisa");

        click(card, R.id.itemBuyButton);
        idle(500);
        // The second add would make 3 units against the limit of 2, so it is refused with the
        // express toast.
        click(card, R.id.addQuantity);
        click(card, R.id.addQuantity);
        idle(500);

        assertEquals("Alcanzaste el límite de unidades del modo express", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("1121", 2), savedCart(main));
    }

    @Test
    public void cartComesBackAfterARestartWithFreshPrices() throws Exception {
        saveCart(context(), "1012", 2, "1051", 1);
        Main main = launchMain("Norte").get();

        openMiniCart(main);
        // Rows are found by their "product - SKU" title.
        View rice = card(miniCart(main), "Arroz Blanco Doña Rosa - Arroz Blanco Doña Rosa 1 kg");
        assertEquals(List.of("Doña Rosa", "Arroz Blanco Doña Rosa - Arroz Blanco Doña Rosa 1 kg", "$ 4.500", "$ 4.900",
                "($ 4.500 x kg)", "2"), shownTexts(rice));
        // The saved SKUs are searched in one request on store channel 1 with the window 0 to 23.
        assertTrue(receivedStartingWith(
                "GET www.examplestore.example/api/catalog_system/pub/products/search/?sc=1&fq=skuId%3A1012%2CskuId%3A1051&_from=0&_to=23"));
    }

    @Test
    public void storeChangeMarksSkusTheNewStoreLacksOutOfStock() throws Exception {
        configure("setGuest", true);
        saveCart(context(), "1221", 1, "1051", 1);
        Main main = launchMain("Norte").get();
        Store sur = saveStore("Sur");

        // Switching to Sur re-searches the saved SKUs on Sur's host with sales channel 2.
        main.onStoreSelected(sur);
        idle(2000);

        // 1221 is expected to come back from Sur's search with stock 0 and quantity 0, and the
        // mini cart hides it.
        assertEquals(0, Cart.getInstance().getById("1221").getStock());
        assertEquals(0, Cart.getInstance().getById("1221").getSelectedQuantity());
        assertTrue(receivedStartingWith(
                "GET sur.examplestore.example/api/catalog_system/pub/products/search/?sc=2&fq=skuId%3A1051%2CskuId%3A1221&_from=0&_to=23"));
        openMiniCart(main);
        assertFalse(shownTexts(miniCart(main)).toString().contains("Cafetera"));
    }

    @Test
    public void threeEmptySimulationsShowTheTimeoutDialog() throws Exception {
        configure("setGuest", true);
        saveCart(context(), "1221", 1);
        Main main = launchMain("Norte").get();
        main.onStoreSelected(saveStore("Sur"));
        idle(2000);

        openMiniCart(main);

        assertEquals("No pudimos actualizar tu carrito. Inténtalo de nuevo.", dialogTexts().get(0));
        // Exactly three empty simulations are expected before the timeout dialog appears.
        assertEquals(3, StandInServer.received().stream()
                .filter(line -> line.startsWith("POST front.platform.example/api/2/cart/simulate {\"items\":[]")).count());
    }
}
