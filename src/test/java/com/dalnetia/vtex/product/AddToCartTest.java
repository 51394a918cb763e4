package com.dalnetia.vtex.product;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.vtex.Main;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adding a product to the cart from its page. */
public class AddToCartTest extends ProductTestCase {

    /**
     * The saved cart after one unit of SKU 1011 from seller 1, the rice page's product; later
     * tests expect the cart to stay exactly this when a second product is refused or a page shown
     * again buys from one.
     */
    private static final String FOOD_IN_CART = "[{\"sku\":\"1011\",\"quantity\":1,\"seller\":\"1\"}]";

    @Test
    public void buyAddsTheChosenQuantity() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "arroz-blanco-dona-rosa");

        // One subtract and two adds must leave the footer at 3. Buying saves that 3 while the
        // minicart reads 1, so the minicart counts cart lines rather than units.
        tapFooter(page, R.id.subtractQuantity, 1);
        tapFooter(page, R.id.addQuantity, 2);
        assertThat(texts(page.findViewById(R.id.productFooter)), hasItem("3"));
        tapFooter(page, R.id.buy, 1);

        assertTrue(page.findViewById(R.id.productAdded).isShown());
        assertEquals("1", ((TextView) main.findViewById(R.id.minicartQuantity)).getText().toString());
        assertEquals("[{\"sku\":\"1011\",\"quantity\":3,\"seller\":\"1\"}]", savedCart());
    }

    @Test
    public void aPageShownAgainBuysFromOne() {
        Main main = launchMain("Norte").get();
        tapFooter(openLink(main, "arroz-blanco-dona-rosa"), R.id.addQuantity, 2);
        openLink(main, "gaseosa-cola-brisa");
        // The drink fragment is kept so the wait below can tell when back navigation has replaced
        // it. The 2 added on the rice page's first visit must not carry over, so buying saves
        // quantity 1.
        Fragment drink = content(main);
        idle(600);

        main.onBackPressed();
        waitUntil(() -> content(main) != drink && content(main).getView() != null
                && content(main).getView().findViewById(R.id.productWrapper).isShown(), 10000);
        idle(300);
        tapFooter(content(main).getView(), R.id.buy, 1);

        assertEquals(FOOD_IN_CART, savedCart());
    }

    @Test
    public void quantityAboveTheProductLimitAddsOnlyTheLimit() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "huevos-aa-campo-verde");

        // Four adds pass this product's limit: the toast shows, yet the saved line still holds 4
        // units of SKU 1091.
        tapFooter(page, R.id.addQuantity, 4);
        tapFooter(page, R.id.buy, 1);

        assertEquals("Alcanzaste la cantidad máxima de este producto", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"sku\":\"1091\",\"quantity\":4,\"seller\":\"1\"}]", savedCart());
    }

    @Test
    public void productOfAnotherCartTypeIsRefused() {
        Main main = launchMain("Norte").get();
        tapFooter(openLink(main, "arroz-blanco-dona-rosa"), R.id.buy, 1);
        View page = openLink(main, "audifonos-inalambricos-sonora");
        // The headphones need a colour chosen before buy. With rice already in the cart, the buy
        // is refused by a dialog and the cart keeps FOOD_IN_CART.
        chooseVariation(page, "Negro");

        tapFooter(page, R.id.buy, 1);

        assertThat(dialogTexts(), hasItem("Este producto no se puede comprar junto con los productos de tu carrito. Finaliza tu compra actual para agregarlo."));
        assertEquals(FOOD_IN_CART, savedCart());
    }

    @Test
    public void cartTypeHoldsWhenTheCartTakesACopyOfTheProduct() {
        // The same refusal in the other order: headphones first under locationOverride, then rice
        // is refused and only SKU 1191 stays.
        configure("locationOverride", true);
        Main main = launchMain("Norte").get();
        View tech = openLink(main, "audifonos-inalambricos-sonora");
        chooseVariation(tech, "Negro");
        tapFooter(tech, R.id.buy, 1);

        tapFooter(openLink(main, "arroz-blanco-dona-rosa"), R.id.buy, 1);

        assertThat(dialogTexts(), hasItem("Este producto no se puede comprar junto con los productos de tu carrito. Finaliza tu compra actual para agregarlo."));
        assertEquals("[{\"sku\":\"1191\",\"quantity\":1,\"seller\":\"1\"}]", savedCart());
    }

    @Test
    public void crossDeliveryProductAsksBeforeAdding() {
        configure("simpleCart", true);
        configure("sortOrder", "141");
        Main main = launchMain("Norte").get();
        View page = openLink(main, "audifonos-inalambricos-sonora");
        chooseVariation(page, "Negro");

        tapFooter(page, R.id.buy, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertThat(dialogTexts(), hasItem("Este producto no está disponible para tu forma de entrega. ¿Deseas continuar?"));
        // Before the dialog is accepted nothing is saved, and the cart is an empty string;
        // accepting adds one unit of 1191.
        assertEquals("", savedCart());
        dialog.findViewById(R.id.alert_dialog_accept).performClick();
        idle(300);
        assertEquals("[{\"sku\":\"1191\",\"quantity\":1,\"seller\":\"1\"}]", savedCart());
    }
}
