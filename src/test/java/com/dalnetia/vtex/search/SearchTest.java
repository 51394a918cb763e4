/*
 * Robolectric tests of product search started from the toolbar's search overlay and from the home
 * screen's search field. Each test launches Main for the "Norte" store and types or submits text.
 * It lets the main looper run with idle or the wait helpers, then checks both the views shown and
 * the request lines that StandInServer.received() recorded. Timing matters here: autocomplete only
 * fires after a pause in typing, so tests idle about a second before reading the result rows.
 */
package com.dalnetia.vtex.search;

import android.app.Fragment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search by text and search as you type, from the toolbar's search icon. */
public class SearchTest extends SearchTestCase {

    /**
     * Clicks the toolbar icon and idles 400 ms for the overlay to show. It asserts the overlay is
     * visible and returns its input, so callers can type into an open overlay.
     */
    private static EditText openSearchOverlay(Main main) {
        main.findViewById(R.id.searchIcon).performClick();
        idle(400);
        assertTrue(main.findViewById(R.id.search_overlay).isShown());
        return main.findViewById(R.id.searchbarSearchInput);
    }

    /**
     * Texts of the autocomplete list's rows, in display order.
     */
    private static List<String> rows(Main main) {
        return texts(main.findViewById(R.id.quickSearchResults));
    }

    @Test
    public void searchByTextShowsTheFoundProducts() {
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        EditText input = openSearchOverlay(main);
        input.setText("leche");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Passing home makes the wait end only on a new fragment tagged SEARCH, not on the screen
        // already shown.
        Fragment page = awaitScreen(main, "SEARCH", home);
        // With 0 as the request count, this waits only for the grid to fill, then idles 300 ms so
        // late rows are drawn too.
        assertEquals(List.of("Leche Entera La Vaquita", "Leche Deslactosada La Vaquita"), awaitGrid(page, 0));
        assertTrue(texts(page.getView()).containsAll(List.of("Resultados de búsqueda", "1")));
        assertFalse(main.findViewById(R.id.search_overlay).isShown());
        List<String> received = StandInServer.received();
        // The session POST carrying the postal code must come before the search in the request
        // log, so the search runs under that session.
        int search = received.indexOf(lastSearch());
        // _from=0 and _to=23 are inclusive bounds, so the first page asks for 24 products; the URL
        // goes in as the failure message.
        assertTrue(lastSearch(), lastSearch().contains("/products/search/leche?map=ft&sc=1&_from=0&_to=23&"));
        assertTrue(received.subList(0, search).contains("POST shop.vtexcommercestable.example/api/sessions {\"country\":\"COL\",\"postalCode\":\"110111\"}"));
    }

    @Test
    public void typingListsTermsAndProductsAndAProductRowOpensItsPage() {
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        EditText input = openSearchOverlay(main);
        input.setText("le");
        idle(1000);
        // After two letters and a second of idling, no autocomplete request has gone out.
        assertTrue(requests("buscaautocomplete").isEmpty());
        input.setText("leche");
        idle(1000);

        // Each logged line starts with "GET ", which substring(4) drops, leaving host, path and
        // query.
        assertEquals(List.of("examplestore.vtexcommercestable.example/buscaautocomplete?productNameContains=leche"),
                requests("buscaautocomplete").stream().map(l -> l.substring(4)).collect(java.util.stream.Collectors.toList()));
        // The term row ("text en category") comes before the product rows.
        assertEquals(List.of("leche en Leches", "Leche Entera La Vaquita", "Leche Deslactosada La Vaquita"), rows(main));
        tapRow(main.findViewById(R.id.quickSearchResults), "Leche Deslactosada La Vaquita");

        awaitScreen(main, "PRODUCT", home);
        assertFalse(main.findViewById(R.id.search_overlay).isShown());
        // Opening a product from the overlay clears the typed text.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aTermRowSearchesTheTypedTextInFullText() {
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        EditText input = openSearchOverlay(main);
        input.setText("vino");
        idle(1000);
        // A term row names a category, yet the search it starts is a full-text one (map=ft) for
        // the typed word.
        tapRow(main.findViewById(R.id.quickSearchResults), "vino en Vinos Tintos");

        Fragment page = awaitScreen(main, "SEARCH", home);
        assertEquals(3, awaitGrid(page, 0).size());
        assertTrue(lastSearch(), lastSearch().contains("/products/search/vino?map=ft&"));
        // Exactly one category-tree request over the whole flow.
        assertEquals(1, requests("GET front.janis.in/api/category/ecommerce").size());
    }

    @Test
    public void withoutAutocompleteTypingSearchesTheFirstTenProducts() {
        // With this flag off, typing lists products from a plain search of _from=0 to _to=9, that
        // is ten products, instead of autocomplete.
        configure("setCartFlag", false);
        Main main = launchMain("Norte").get();
        EditText input = openSearchOverlay(main);
        input.setText("arroz");
        idle(1000);

        assertTrue(lastSearch(), lastSearch().contains("/products/search/arroz?map=ft&sc=1&_from=0&_to=9&"));
        assertEquals(List.of("Arroz Blanco Doña Rosa", "Arroz Integral Campo Verde"), rows(main));
    }

    @Test
    public void aLateReplyForOlderTextLeavesTheNewerTextToBeSearched() throws InterruptedException {
        Main main = launchMain("Norte").get();
        EditText input = openSearchOverlay(main);
        input.setText("arroz");
        // Runs 750 ms of main-thread time so the request for "arroz" goes out. The loop then
        // sleeps up to 100 × 50 ms while the looper is idle, until that reply posts work back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        input.setText("arroz integral");
        idle(1500);

        assertEquals(2, requests("buscaautocomplete").size());
        // The second request carries the newer text, with its space encoded as %20.
        assertTrue(requests("buscaautocomplete").get(1), requests("buscaautocomplete").get(1).endsWith("productNameContains=arroz%20integral"));
        assertEquals(List.of("arroz integral en Arroz Integral", "Arroz Integral Campo Verde"), rows(main));
    }

    @Test
    public void anUnknownWordFromTheHomeSearchFieldShowsNoResults() {
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        // Uses the home screen's own search field rather than the overlay.
        EditText field = home.getView().findViewById(R.id.homeSearch);
        field.setText("xyzzy");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Fragment page = awaitScreen(main, "SEARCH", home);
        waitUntil(() -> page.getView().findViewById(R.id.noResults).isShown(), 10000);
        assertTrue(lastSearch(), lastSearch().contains("/products/search/xyzzy?map=ft&"));
        assertTrue(gridNames(page).isEmpty());
    }

    @Test
    public void aSearchRefusedAsUnauthorizedDoesNotBlockTheNextOne() {
        configure("couponEnabled", true);
        User.getInstance(context()).setEmail("nadie@example.com").setSignInLoginType("vtex")
                .setSignInToken(StandInServer.tokenFor("nadie@example.com"));
        boolean[] saved = {false};
        User.getInstance(context()).save(context(), ok -> saved[0] = true);
        waitUntil(() -> saved[0], 10000);
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        main.onSearchSubmitted("leche");
        Fragment page = awaitScreen(main, "SEARCH", home);
        idle(1500);
        // Number of session PUTs sent up to now, after the first search has settled.
        int refused = requests("PUT shop.vtexcommercestable.example/api/sessions").size();

        page.getView().findViewById(R.id.sort).performClick();
        idle(500);
        ListView sorts = page.getView().findViewById(R.id.itemSelectorList);
        // Picks the fourth sort option, passing its child view, position 3 and id 3.
        sorts.performItemClick(sorts.getChildAt(3), 3, 3);
        idle(1500);

        assertTrue(requests("PUT shop.vtexcommercestable.example/api/sessions").size() > refused);
    }
}
