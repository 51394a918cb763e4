package com.dalnetia.vtex.product;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetia.vtex.Main;
import com.mercaldas.android.vtex.R;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Marking a favourite and the favourites screen. */
public class FavouritesTest extends ProductTestCase {

    private static SharedPreferences favourites() {
        return context().getSharedPreferences("favourites", 0);
    }

    /**
     * commit writes synchronously, unlike apply, so the array is stored before the test launches
     * Main.
     */
    private static void saveFavourites(String json) {
        favourites().edit().putString("favourites", json).commit();
    }

    @Test
    public void favouriteIconMarksAndUnmarksTheProduct() {
        Main main = launchMain("Norte").get();
        View page = openLink(main, "audifonos-inalambricos-sonora");
        ImageView icon = page.findViewById(R.id.favourite);

        // The first click marks product 119 and the second removes it, each time swapping the
        // drawable and showing its message. The array goes from ["119"] to [] rather than the key
        // being dropped.
        icon.performClick();
        idle(300);
        assertEquals(R.drawable.favourite_active, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("[\"119\"]", favourites().getString("favourites", ""));
        assertThat(texts(main.getWindow().getDecorView()), hasItem("Agregado a favoritos"));

        icon.performClick();
        idle(300);
        assertEquals(R.drawable.favourite_inactive, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("[]", favourites().getString("favourites", ""));
        assertThat(texts(main.getWindow().getDecorView()), hasItem("Quitado de favoritos"));
    }

    @Test
    public void favouritesScreenShowsTheSavedProductsAndAddsThemAll() {
        saveFavourites("[\"101\",\"105\"]");
        Main main = launchMain("Norte").get();

        View screen = openDrawerItem(main, "FAVOURITES");
        waitUntil(() -> texts(screen).contains("Aceite de Girasol Sol de Oro"), 5000);
        assertThat(texts(screen), hasItem("Arroz Blanco Doña Rosa"));
        // Both ids are requested in one search, with fq holding productId:101,productId:105
        // URL-encoded. Adding all then saves one unit each of SKUs 1011 and 1051, and the minicart
        // reads 2.
        assertTrue(receivedStartingWith("GET www.examplestore.example/api/catalog_system/pub/products/search/?sc=1&fq=productId%3A101%2CproductId%3A105"));

        screen.findViewById(R.id.addAll).performClick();
        idle(300);
        assertEquals("[{\"sku\":\"1011\",\"quantity\":1,\"seller\":\"1\"},{\"sku\":\"1051\",\"quantity\":1,\"seller\":\"1\"}]", savedCart());
        assertEquals("2", ((TextView) main.findViewById(R.id.minicartQuantity)).getText().toString());
    }

    @Test
    public void favouritesBeyondOnePageLoadTheNextPageAndShowEachOnce() {
        // Builds 50 ids: "101", then "91" to "948" for i from 1 to 48, then "105". Only 101 and
        // 105 are shown, so the grid holds 2 cards. The awaited request starts at the 46th id,
        // 945, and ends at 105, covering the last five.
        StringBuilder ids = new StringBuilder("[\"101\"");
        for (int i = 1; i < 49; i++) {
            ids.append(",\"9").append(i).append('"');
        }
        saveFavourites(ids.append(",\"105\"]").toString());
        Main main = launchMain("Norte").get();

        View screen = openDrawerItem(main, "FAVOURITES");
        waitUntil(() -> texts(screen).contains("Aceite de Girasol Sol de Oro"), 5000);

        assertEquals(2, ((GridView) screen.findViewById(R.id.productGrid)).getCount());
        assertTrue(receivedStartingWith("GET www.examplestore.example/api/catalog_system/pub/products/search/?sc=1&fq=productId%3A945%2CproductId%3A946%2CproductId%3A947%2CproductId%3A948%2CproductId%3A105"));
    }

    @Test
    public void noFavouritesShowsTheEmptyMessage() {
        Main main = launchMain("Norte").get();

        View screen = openDrawerItem(main, "FAVOURITES");

        // With no saved array, the empty message shows, the add-all bar is hidden and no productId
        // search is sent.
        assertThat(texts(screen), hasItem("Aún no tienes productos favoritos"));
        assertFalse(screen.findViewById(R.id.addAllWrapper).isShown());
        assertFalse(receivedStartingWith("GET www.examplestore.example/api/catalog_system/pub/products/search/?sc=1&fq=productId"));
    }

    @Test
    public void storeOwnListTakesOverTheSharedOne() {
        // Under searchFilter the shared key's list is moved to the store's own key,
        // favourites_norte for Norte, and the shared key is removed.
        configure("searchFilter", true);
        saveFavourites("[\"101\"]");
        Main main = launchMain("Norte").get();

        View screen = openDrawerItem(main, "FAVOURITES");
        waitUntil(() -> texts(screen).contains("Arroz Blanco Doña Rosa"), 5000);

        assertEquals("[\"101\"]", favourites().getString("favourites_norte", ""));
        assertFalse(favourites().contains("favourites"));
    }

    @Test
    public void cardBuyTurnsIntoItsQuantitySelector() {
        saveFavourites("[\"101\"]");
        Main main = launchMain("Norte").get();
        View screen = openDrawerItem(main, "FAVOURITES");
        waitUntil(() -> texts(screen).contains("Arroz Blanco Doña Rosa"), 5000);
        View card = ((GridView) screen.findViewById(R.id.productGrid)).getChildAt(0);

        // Buy on a card swaps its button for quantity controls. Add then subtract move the saved
        // quantity of 1011 from 2 back to 1, and the card shows "2 en el carrito" in between.
        card.findViewById(R.id.itemBuyButton).performClick();
        idle(1000);
        assertTrue(card.findViewById(R.id.productQuantityModifiersWrapper).isShown());
        assertFalse(card.findViewById(R.id.itemBuyButton).isShown());
        card.findViewById(R.id.addQuantity).performClick();
        idle(300);
        assertThat(texts(card), hasItems("2 en el carrito", "2"));
        assertEquals("[{\"sku\":\"1011\",\"quantity\":2,\"seller\":\"1\"}]", savedCart());
        card.findViewById(R.id.subtractQuantity).performClick();
        idle(300);
        assertEquals("[{\"sku\":\"1011\",\"quantity\":1,\"seller\":\"1\"}]", savedCart());
    }
}
