/*
 * Robolectric tests of the product page and of the model rules behind it. The UI tests launch Main
 * for the Norte store and open a product in one of three ways: a grid tap, a scanned barcode or a
 * product link. They then check the page's texts and views, the intents it starts and the
 * catalogue requests that StandInServer recorded. Opening goes through whenShown or openLink,
 * which return only once a new PRODUCT fragment has a visible loaded part. The last four tests
 * skip the UI and work on Product, Promotion and Sku directly.
 */
package com.dalnetia.vtex.product;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.api.VtexApi;

import stubs.StandInServer;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product's page and sharing it. */
public class ProductPageTest extends ProductTestCase {

    @Test
    public void gridTapShowsProductPageAndItsRelatedProducts() {
        Main main = launchMain("Norte").get();
        // card walks the decor view depth-first for a clickable view tagged with the Product whose
        // id is 119, and returns null when the home grid does not show it.
        View card = card(main.getWindow().getDecorView(), "119");
        assertNotNull("home shows the product's card", card);

        // whenShown notes the PRODUCT fragment present before the click and waits for a different
        // one, so an earlier product page can never satisfy the wait.
        View page = whenShown(main, "PRODUCT", card::performClick);

        // The expected saving agrees with the two prices: (225.981 − 178.381) / 225.981 ≈ 21.06%,
        // shown as 21%.
        assertThat(plainTexts(page), hasItems("Sonora", "Audífonos Inalámbricos Sonora", "$ 178.381", "$ 225.981", "Ahorra 21%", "Color"));
        View image = page.findViewById(R.id.productDetailLayout).findViewById(R.id.productImage);
        // The image is awaited before the specification count is read, so the page has finished
        // binding the product.
        waitUntil(image::isShown, 5000);
        assertEquals("specifications less the filtered ones", 2, ((ViewGroup) page.findViewById(R.id.specifications)).getChildCount());
        // Tapping the wrapper unfolds the related section. Its products come from a category
        // search, and the request check below confirms it by the Tecnologia/Audio path.
        page.findViewById(R.id.relatedWrapper).performClick();
        waitUntil(() -> texts(page.findViewById(R.id.related)).contains("Parlante Bluetooth Sonora"), 5000);
        assertTrue(receivedStartingWith("GET www.examplestore.example/api/catalog_system/pub/products/search/Tecnologia/Audio?"));
    }

    @Test
    public void scannedCodeOpensItsProductOrTellsWhyNot() {
        Main main = launchMain("Norte").get();
        // Granted before any scan, because every scan below starts from openScanner on this
        // activity.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The three codes cover the three outcomes: a known product, a code with no product and a
        // code the app rejects as invalid, each shown on a fresh PRODUCT fragment.
        assertThat(plainTexts(scan(main, "7701234000011")), hasItem("Arroz Blanco Doña Rosa"));
        assertThat(plainTexts(scan(main, "7701234999995")), hasItem("Producto no encontrado"));
        assertThat(plainTexts(scan(main, "7701234999999")), hasItem("El código no es válido"));
        // Only the known code's lookup is checked. It filters on alternateIds_Ean with sc=1, and
        // the colon is URL-encoded as %3A.
        assertTrue(receivedStartingWith("GET www.examplestore.example/api/catalog_system/pub/products/search/?sc=1&fq=alternateIds_Ean%3A7701234000011"));
    }

    private static View scan(Main main, String code) {
        return whenShown(main, "PRODUCT", () -> {
            main.openScanner();
            // The popped intent for result is the one Main started, so receiveResult can answer
            // that exact request with the scan extras.
            ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        });
    }

    @Test
    public void linkOpensItsProductAndAnUnknownLinkShowsNotFound() {
        Main main = launchMain("Norte").get();

        // openLink turns the slug into the link path "/cafetera-hogar-plus/p", as a banner's
        // product link would.
        assertThat(plainTexts(openLink(main, "cafetera-hogar-plus")), hasItems("Cafetera Hogar Plus", "Hogar Plus"));
        assertThat(plainTexts(openLink(main, "no-existe")), hasItem("Producto no encontrado"));
    }

    @Test
    public void choosingVariationSelectsItsSkuAndOutOfStockCannotBeBought() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "audifonos-inalambricos-sonora");
        View buy = page.findViewById(R.id.buy);
        // On a freshly opened page no variation is chosen, so no SKU is selected and buy starts
        // disabled.
        assertFalse("nothing chosen yet", buy.isEnabled());

        chooseVariation(page, "Blanco");
        // Choosing Blanco selects its SKU, whose reference R1192 the page then shows, and buying
        // becomes possible.
        assertThat(plainTexts(page), hasItems("Blanco", "R1192"));
        assertTrue(buy.isEnabled());

        chooseVariation(page, "Rojo");
        // Rojo's SKU is out of stock, so the footer shows Agotado and buy turns disabled again
        // even though a SKU is selected.
        assertThat(plainTexts(page.findViewById(R.id.productFooter)), hasItem("Agotado"));
        assertFalse(buy.isEnabled());
    }

    @Test
    public void legalMessageAndTaxIndicatorsFollowTheProduct() {
        Main main = launchMain("Norte").get();

        View beverage = openLink(main, "gaseosa-cola-brisa");
        // The beverage shows the legal message and neither the weighable notice nor the tax
        // indicator, so each text appears only on the products it belongs to.
        assertThat(plainTexts(beverage), hasItem("El exceso de alcohol es perjudicial para la salud. Prohibida su venta a menores de edad."));
        assertThat(plainTexts(beverage), not(hasItem("Información importante")));
        assertThat(plainTexts(beverage), not(hasItem("Sin impuestos")));

        View weighable = openLink(main, "queso-campesino-la-vaquita");
        assertThat(plainTexts(weighable), hasItems("Información importante", "El peso y el precio final pueden variar."));

        View withoutTaxes = openLink(main, "licuadora-hogar-plus-1-5-l");
        // Here both price labels appear, with and without taxes.
        assertThat(plainTexts(withoutTaxes), hasItems("Con impuestos", "Sin impuestos"));
    }

    @Test
    public void shareSendsTheProductUrl() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "audifonos-inalambricos-sonora");

        page.findViewById(R.id.share).performClick();

        // Share starts a chooser rather than the send intent itself, so the ACTION_SEND intent is
        // read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the product's link path /audifonos-inalambricos-sonora/p on the
        // store's https host. The subject is the product name.
        assertEquals("https://www.examplestore.example/audifonos-inalambricos-sonora/p", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Audífonos Inalámbricos Sonora", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void storeChangeRefreshesStockAndRelatedProducts() {
        Main main = launchMain("Norte").get();
        openLink(main, "audifonos-inalambricos-sonora");
        Store sur = saveStore("Sur");
        // The awaited requests below go to the sur host and use sc=2. They are what
        // onStoreSelected triggers: a new related-products search and a new lookup of product 119.
        StandInServer.reset();

        main.onStoreSelected(sur);

        waitUntil(() -> receivedStartingWith("GET sur.examplestore.example/api/catalog_system/pub/products/search/Tecnologia/Audio?")
                && receivedStartingWith("GET sur.examplestore.example/api/catalog_system/pub/products/search/?sc=2&fq=productId%3A119"), 5000);
    }

    @Test
    public void footerKeepsItsPlaceWhenItsPricesHide() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "audifonos-inalambricos-sonora");
        page.findViewById(R.id.relatedWrapper).performClick();
        ((View) page.findViewById(R.id.arrowDownDescription).getParent()).performClick();
        idle(1000);
        View scroll = page.findViewById(R.id.productScroll);
        View footerPrices = page.findViewById(R.id.productPricesAndPromosLayout);

        // Scrolled down by 600, the footer's price block carries the product name and price.
        scroll.scrollTo(0, 600);
        idle(500);
        assertThat(plainTexts(footerPrices), hasItems("Audífonos Inalámbricos Sonora", "$ 178.381"));
        scroll.scrollTo(0, 0);
        idle(500);

        // Back at the top, the price block is still shown and keeps its place, but its price text
        // is gone, while the footer keeps its add-to-cart button.
        assertTrue(footerPrices.isShown());
        assertThat(plainTexts(footerPrices), not(hasItem("$ 178.381")));
        assertThat(plainTexts(page.findViewById(R.id.productFooter)), hasItem("Agregar al carrito"));
    }

    @Test
    public void aProductWhoseFirstSkuHasNoImagesGetsThePlaceholder() {
        // The one SKU has an empty images array, the case that must fall back to the placeholder.
        String sku = "{\"itemId\":\"9001\",\"name\":\"Sin foto\",\"images\":[],\"unitMultiplier\":1,\"measurementUnit\":\"un\","
                + "\"sellers\":[{\"sellerId\":\"1\",\"commertialOffer\":{\"ListPrice\":10,\"Price\":10,\"AvailableQuantity\":5,\"Tax\":0}}]}";
        List<Product> products = VtexApi.parseProductsWithId("[{\"productId\":\"900\",\"productName\":\"Sin foto\",\"description\":\"\","
                + "\"brand\":\"X\",\"brandId\":1,\"link\":\"/sin-foto/p\",\"productReference\":\"R900\",\"items\":[" + sku + "]}]", null);

        assertEquals(1, products.size());
        // Both the product's image and its first SKU's main image resolve to the no-image
        // placeholder rather than failing on the empty list.
        assertEquals("no-image", products.get(0).getImage());
        assertTrue(products.get(0).getSku(0).getMainImage().contains("no-image"));
    }

    @Test
    public void aPromotionWithOneDigitBeforeItsDashTakesThatPriority() {
        Promotion promotion = new Gson().fromJson("{\"name\":\"5-Oferta\"}", Promotion.class);

        // parseLabel reads the single digit before the dash in "5-Oferta" as the label priority,
        // 5.
        promotion.parseLabel();

        assertEquals(Integer.valueOf(5), promotion.getLabelPriority());
    }

    @Test
    public void anActiveLabelIsShownBeforeAnEndedOneOfHigherPriority() {
        // The date format lets Gson parse the promotions' start and end strings.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        Sku sku = new Sku();
        // The first promotion has the number 1 but ended in 2020. The second, numbered 5, runs
        // until 2099, so only it is active now.
        for (String json : new String[] {"{\"name\":\"1-Navidad\",\"start\":\"2020-12-01\",\"end\":\"2020-12-31\"}",
                "{\"name\":\"5-Oferta\",\"start\":\"2020-01-01\",\"end\":\"2099-12-31\"}"}) {
            Promotion promotion = gson.fromJson(json, Promotion.class);
            promotion.parseLabel();
            sku.addPromotion(promotion, 0L);
        }

        // The active promotion's label wins, stripped of its number prefix.
        assertEquals("Oferta", sku.getLabelName());
    }

    @Test
    public void aQuantityInHalfUnitsIsShownInWholeUnits() {
        Sku sku = new Sku();
        sku.setUnitMultiplier(0.5);

        // With a multiplier of 0.5, a quantity of 6 half units is shown as 6 × 0.5 = 3 whole
        // units.
        assertEquals(Integer.valueOf(3), sku.getIntegerDisplayableQuantity(6));
    }
}
