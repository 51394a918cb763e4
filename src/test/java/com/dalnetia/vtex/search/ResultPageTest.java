/*
 * Robolectric tests of a search result page. searchWines submits "vino" from Main and waits for a
 * SEARCH fragment showing three wines in rating order. The tests then drive its sort list, filter
 * panel, pager and breadcrumb, checking the grid names and the query of the last search request.
 * Filter choices made through openFilters and checkValue take effect only when applyFilters is
 * tapped. A category filter then opens a new SEARCH page, while a brand filter or its removal
 * refreshes the same page in place.
 */
package com.dalnetia.vtex.search;

import android.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.fragments.SearchFragment;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.mercaldas.android.vtex.R;

import org.junit.Test;

import java.util.List;

import app.adapters.PaginationAdapter;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A result page's sort, filters, pages, breadcrumb and product taps. */
public class ResultPageTest extends SearchTestCase {

    /**
     * The grid order under the default sort, best rated first.
     */
    private static final List<String> WINES_BY_RATING = List.of("Vino Tinto Malbec Valle Alto",
            "Vino Tinto Cabernet Montaña Azul", "Vino Blanco Sauvignon Montaña Azul");

    private static Fragment searchWines(Main main) {
        Fragment home = current(main);
        main.onSearchSubmitted("vino");
        Fragment page = awaitScreen(main, "SEARCH", home);
        // awaitGrid gets 0 as its request count because this is the first search of the test.
        assertEquals(WINES_BY_RATING, awaitGrid(page, 0));
        return page;
    }

    private static RecyclerView openFilters(Fragment page) {
        // The filter button opens the panel, and the idle gives its group list time to lay out
        // before it is returned.
        page.getView().findViewById(R.id.filter).performClick();
        idle(600);
        return page.getView().findViewById(R.id.filters_recycler_view);
    }

    /** Taps a filter group's name to unfold its values, then the value's box. */
    private static void checkValue(RecyclerView groups, String group, String value) {
        tapRow(groups, group);
        idle(600);
        // withText finds the value's view among the now unfolded group rows.
        withText(groups, value).performClick();
        idle(300);
    }

    private static List<String> applied(Fragment page) {
        return texts(page.getView().findViewById(R.id.applied_filters_recycler_view));
    }

    @Test
    public void chosenSortIsSentAndAProductTapOpensItsPageAndBackReturnsToThePage() {
        Main main = launchMain("Norte").get();
        Fragment page = searchWines(main);
        // Before any choice, the search is sent with the rating sort.
        assertTrue(lastSearch(), lastSearch().contains("&O=OrderByReviewRateDESC&"));
        page.getView().findViewById(R.id.sort).performClick();
        idle(500);
        ListView sorts = page.getView().findViewById(R.id.itemSelectorList);
        assertEquals("Mejor calificados", texts(sorts).get(0));
        assertEquals("Precio: menor a mayor", texts(sorts).get(3));
        // The list's first entry, the rating sort, is the checked one, matching the sort already
        // sent.
        assertTrue(((CheckedTextView) sorts.getChildAt(0)).isChecked());

        // Entry 3 is the ascending price sort, and the wait ends once the grid order differs from
        // the rating order.
        sorts.performItemClick(sorts.getChildAt(3), 3, 3);
        waitUntil(() -> !gridNames(page).equals(WINES_BY_RATING), 10000);

        assertTrue(lastSearch(), lastSearch().contains("&O=OrderByPriceASC&"));
        assertEquals(List.of("Vino Blanco Sauvignon Montaña Azul", "Vino Tinto Malbec Valle Alto",
                "Vino Tinto Cabernet Montaña Azul"), gridNames(page));
        GridView grid = page.getView().findViewById(R.id.productGrid);
        // Position 1 in the price order is the Malbec, whose product id 114 the catalogue state
        // must then hold.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        awaitScreen(main, "PRODUCT", page);
        assertEquals("114", app.api.CatalogState.getInstance().getProduct().getId());
        idle(600);

        int before = StandInServer.received().size();
        main.onBackPressed();
        // Back returns the same fragment, which searches again; the grid and the last query keep
        // the price sort.
        waitUntil(() -> current(main) == page && page.getView() != null, 10000);
        assertEquals(List.of("Vino Blanco Sauvignon Montaña Azul", "Vino Tinto Malbec Valle Alto",
                "Vino Tinto Cabernet Montaña Azul"), awaitGrid(page, before));
        assertTrue(lastSearch(), lastSearch().contains("&O=OrderByPriceASC&"));
    }

    @Test
    public void aCategoryFilterOpensAPageOfThatCategory() {
        Main main = launchMain("Norte").get();
        Fragment page = searchWines(main);
        RecyclerView groups = openFilters(page);
        // The only filter group offered for these wines is Bebidas.
        assertEquals(List.of("Bebidas"), texts(groups));
        checkValue(groups, "Bebidas", "Vinos");
        assertEquals(List.of("Vinos"), applied(page));
        int before = StandInServer.received().size();
        page.getView().findViewById(R.id.applyFilters).performClick();

        Fragment next = awaitScreen(main, "SEARCH", page);
        assertEquals(WINES_BY_RATING, awaitGrid(next, before));
        // The chosen category path goes before the search term, with one map entry per path
        // segment, in order.
        assertTrue(lastSearch(), lastSearch().contains("/products/search/Bebidas/Vinos/vino?map=c%2Cc%2Cft&"));
    }

    @Test
    public void brandFiltersNarrowThePageInPlaceAndCanBeRemoved() {
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        // The page is opened straight from a query path of three categories, not from a typed
        // search.
        main.showQueryPage(new SearchQueryParams("Bebidas/Vinos/Vinos-Tintos?map=c,c,c"), null, SearchFragment.SearchType.QUERY);
        Fragment page = awaitScreen(main, "SEARCH", home);
        assertEquals(List.of("Vino Tinto Malbec Valle Alto", "Vino Tinto Cabernet Montaña Azul"), awaitGrid(page, 0));
        RecyclerView groups = openFilters(page);
        waitUntil(() -> texts(groups).contains("Marcas"), 5000);
        checkValue(groups, "Marcas", "Valle Alto");
        page.getView().findViewById(R.id.applyFilters).performClick();
        waitUntil(() -> gridNames(page).size() == 1, 10000);

        // The brand filter keeps the same fragment on screen and narrows its grid to the one Valle
        // Alto wine.
        assertEquals(page, current(main));
        assertEquals(List.of("Vino Tinto Malbec Valle Alto"), gridNames(page));
        // The brand is added as another path segment, with b appended to the map.
        assertTrue(lastSearch(), lastSearch().contains("/Vinos-Tintos/Valle-Alto?map=c%2Cc%2Cc%2Cb&"));

        page.getView().findViewById(R.id.filter).performClick();
        idle(600);
        assertEquals(List.of("Valle Alto"), applied(page));
        // Tapping the applied brand removes it, and after applying, the query loses both the
        // segment and its map entry.
        tapRow(page.getView().findViewById(R.id.applied_filters_recycler_view), "Valle Alto");
        page.getView().findViewById(R.id.applyFilters).performClick();
        waitUntil(() -> gridNames(page).size() == 2, 10000);
        assertTrue(lastSearch(), lastSearch().contains("/Vinos-Tintos?map=c%2Cc%2Cc&"));
    }

    @Test
    public void pagesMoveWithinTheirRange() {
        Main main = launchMain("Norte").get();
        Fragment page = searchWines(main);
        // Three wines fit on one page, so the pager shows a single page number.
        assertEquals(List.of("Anterior", "1", "Siguiente"), texts(page.getView().findViewById(R.id.pagerWrapper)));
        int searches = requests("/pub/products/search/").size();
        page.getView().findViewById(R.id.nextPage).performClick();
        page.getView().findViewById(R.id.previousPage).performClick();
        idle(1000);
        // On the only page, next and previous stay within range and send no search.
        assertEquals(searches, requests("/pub/products/search/").size());

        ((PaginationAdapter.OnPageSelectedListener) page).onPageSelected(2);
        waitUntil(() -> gridNames(page).isEmpty(), 10000);
        assertTrue(lastSearch(), lastSearch().contains("&_from=24&_to=47&"));
        page.getView().findViewById(R.id.previousPage).performClick();
        // Previous from page 2 goes back to page 1, items 0 to 23.
        waitUntil(() -> gridNames(page).equals(WINES_BY_RATING), 10000);
        assertTrue(lastSearch(), lastSearch().contains("&_from=0&_to=23&"));
    }

    @Test
    public void aBreadcrumbCrumbOpensItsCategory() {
        configure("priceFormatted", true);
        Main main = launchMain("Norte").get();
        Fragment home = current(main);
        tapDrawerItem(main, 1);
        Fragment categories = awaitScreen(main, "CATEGORIES", home);
        RecyclerView rows = categories.getView().findViewById(R.id.categories_recycler_view);
        waitUntil(() -> categoryRows(rows).contains("Bebidas"), 10000);
        idle(500);
        tapCategory(rows, "Bebidas");
        Fragment drinks = awaitScreen(main, "SEARCH", categories);
        // From the Bebidas page, a tap on the Vinos sub-category opens its own SEARCH page.
        withText(drinks.getView().findViewById(R.id.categoriesWrapper), "Vinos").performClick();
        Fragment wines = awaitScreen(main, "SEARCH", drinks);
        assertEquals(WINES_BY_RATING.size(), awaitGrid(wines, 0).size());

        TextView crumbs = wines.getView().findViewById(R.id.breadcrumb_text);
        Spanned text = (Spanned) crumbs.getText();
        assertEquals("Bebidas / Vinos", text.toString());
        // The colour span over the last character, the current crumb Vinos, must use breadcrumbOn.
        ForegroundColorSpan[] colours = text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class);
        assertEquals(main.getResources().getColor(R.color.breadcrumbOn), colours[colours.length - 1].getForegroundColor());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Only the parent crumb is a link; the current crumb Vinos is not clickable.
        assertEquals(1, links.length);
        assertEquals("Bebidas", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        int before = StandInServer.received().size();
        // The span's onClick is called directly with the crumb view, as a tap on it would.
        links[0].onClick(crumbs);

        Fragment back = awaitScreen(main, "SEARCH", wines);
        // The parent page searches Bebidas again and shows its six products, with a one-crumb
        // breadcrumb.
        assertEquals(6, awaitGrid(back, before).size());
        assertTrue(lastSearch(), lastSearch().contains("/products/search/Bebidas?map=c&"));
        assertEquals("Bebidas", ((TextView) back.getView().findViewById(R.id.breadcrumb_text)).getText().toString());
    }
}
