/*
 * Robolectric tests of the categories screen reached from the drawer. openCategories taps drawer
 * item 1, waits for a new CATEGORIES fragment and its first rows, and the tests then tap rows and
 * check the screens, search paths and requests that follow. They vary
 * FeatureFlags.customCategoriesEnabled and configured settings such as multiCurrency and devMode.
 * A tap on Bebidas opens a SEARCH page in the first test and a child CATEGORIES page in the
 * second, while in the tree tests rows unfold in place. The last two tests call Category's parsing
 * and lookup directly.
 */
package com.dalnetia.vtex.search;

import android.app.Fragment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Category;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import app.config.FeatureFlags;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The category list from the drawer, its sub-category pages and its tree. */
public class CategoriesTest extends SearchTestCase {

    /**
     * The top-level categories in their expected display order, compared as a whole list.
     */
    private static final List<String> TOP = List.of("Despensa", "Lácteos y Huevos", "Bebidas", "Aseo del Hogar", "Tecnología");

    /** Opens the drawer's Categories item and waits for its rows. */
    private static RecyclerView openCategories(Main main) {
        // The fragment shown before the tap is passed to awaitScreen, so only a new CATEGORIES
        // fragment ends the wait.
        Fragment before = current(main);
        tapDrawerItem(main, 1);
        Fragment categories = awaitScreen(main, "CATEGORIES", before);
        RecyclerView rows = categories.getView().findViewById(R.id.categories_recycler_view);
        // Rows arrive after the category request, so the wait needs at least one row, and the idle
        // lets the rest lay out.
        waitUntil(() -> rows.getChildCount() > 0, 10000);
        idle(500);
        return rows;
    }

    private static String title(Main main) {
        // The title is read from whatever fragment is current, so callers use it only after
        // awaiting the screen.
        return ((TextView) current(main).getView().findViewById(R.id.categoriesTitle)).getText().toString();
    }

    @Test
    public void categoriesFromTheDrawerOpenTheirProducts() {
        Main main = launchMain("Norte").get();
        RecyclerView rows = openCategories(main);
        assertEquals(TOP, categoryRows(rows));
        // Exactly one request to the category endpoint, so opening the list fetches the tree once.
        assertEquals(1, requests("GET front.janis.in/api/category/ecommerce").size());
        Fragment categories = current(main);
        // The request count from before the tap is handed to awaitGrid, marking where this page's
        // search begins.
        int before = StandInServer.received().size();
        tapCategory(rows, "Bebidas");

        Fragment page = awaitScreen(main, "SEARCH", categories);
        assertEquals(6, awaitGrid(page, before).size());
        // A top-level category searches by its name with map=c.
        assertTrue(lastSearch(), lastSearch().contains("/products/search/Bebidas?map=c&"));
        assertEquals("Bebidas", ((TextView) page.getView().findViewById(R.id.pageTitle)).getText().toString());
    }

    @Test
    public void withSubCategoryPagesACategoryListsItsChildrenAndALeafItsProducts() {
        configure("multiCurrency", true);
        FeatureFlags.customCategoriesEnabled = false;
        Main main = launchMain("Norte").get();
        tapCategory(openCategories(main), "Bebidas");
        Fragment drinks = awaitScreen(main, "CATEGORIES", current(main));
        RecyclerView rows = drinks.getView().findViewById(R.id.categories_recycler_view);
        // The wait is for exactly three rows, the children of Bebidas.
        waitUntil(() -> rows.getChildCount() == 3, 10000);
        assertEquals("Bebidas", title(main));
        assertEquals(List.of("Gaseosas", "Vinos", "Aguas"), categoryRows(rows));

        int before = StandInServer.received().size();
        tapCategory(rows, "Gaseosas");
        Fragment page = awaitScreen(main, "SEARCH", drinks);
        assertEquals(List.of("Gaseosa Cola Brisa", "Gaseosa Naranja Brisa"), awaitGrid(page, before));
        // The map has one c per path segment, Bebidas and Gaseosas, with the comma URL-encoded as
        // %2C.
        assertTrue(lastSearch(), lastSearch().contains("/products/search/Bebidas/Gaseosas?map=c%2Cc&"));
    }

    @Test
    public void aSavedTreeIsShownWithoutAskingAgain() throws Exception {
        FeatureFlags.customCategoriesEnabled = false;
        Main main = launchMain("Norte").get();
        openCategories(main);
        // Leaving through drawer item 0 and clearing the catalogue state means the second opening
        // cannot reuse the fragment or its in-memory tree.
        tapDrawerItem(main, 0);
        idle(1000);
        clearCatalogState();

        RecyclerView rows = openCategories(main);
        assertEquals(TOP, categoryRows(rows));
        // The count is still one after the second opening, so the tree came from what was saved,
        // not from a new request.
        assertEquals(1, requests("GET front.janis.in/api/category/ecommerce").size());
    }

    @Test
    @Config(qualifiers = "w411dp-h400dp-xxhdpi")
    public void theTreeComesBackScrolledToTheLastOpenedBranch() {
        // The short screen height makes the expanded tree taller than the view, so it must scroll
        // to reach the opened branch.
        configure("devMode", true);
        FeatureFlags.customCategoriesEnabled = false;
        Main main = launchMain("Norte").get();
        RecyclerView rows = openCategories(main);
        Fragment categories = current(main);
        // The three taps unfold Despensa, then Granos y Cereales, then pick Cereales, which opens
        // a search.
        tapRow(rows, "Despensa");
        idle(1000);
        tapRow(rows, "Granos y Cereales");
        idle(1000);
        tapRow(rows, "Cereales");
        awaitScreen(main, "SEARCH", categories);
        idle(1000);

        main.onBackPressed();
        waitUntil(() -> current(main) == categories && categories.getView() != null, 10000);
        idle(2000);
        RecyclerView tree = categories.getView().findViewById(R.id.categories_recycler_view);
        assertEquals(List.of("Granos y Cereales", "Ver todo", "Arroz", "Cereales"), texts(tree).subList(0, 4));
    }

    @Test
    public void aBranchClosedWithItsParentOpensAgainAfterwards() {
        configure("devMode", true);
        FeatureFlags.customCategoriesEnabled = false;
        RecyclerView rows = openCategories(launchMain("Norte").get());
        // The taps open Despensa, open Granos y Cereales, close Despensa with its open child, then
        // open both again. Arroz must reappear under the reopened branch.
        for (String row : List.of("Despensa", "Granos y Cereales", "Despensa", "Despensa", "Granos y Cereales")) {
            tapRow(rows, row);
            idle(1000);
        }
        assertTrue(texts(rows).toString(), texts(rows).contains("Arroz"));
    }

    @Test
    public void aGroupIsFoundAmongCategoriesWithoutOne() {
        // Only the second category has a group, so the lookup for group 7 must pass over the
        // first, which has none.
        List<Category> tree = Category.setCategories("[{\"id\":1,\"name\":\"Despensa\",\"children\":[]},"
                + "{\"id\":3,\"group\":7,\"name\":\"Bebidas\",\"children\":[]}]", false);
        assertEquals("Bebidas", Category.getCategoryByGroup(tree, 7).getName());
    }

    @Test
    public void aGroupedCategoryStillGivesItsSearchPath() {
        List<Category> tree = Category.setCategories("[{\"id\":3,\"group\":7,\"name\":\"Bebidas\",\"children\":[]}]", false);
        // A grouped category still gives its name with map=c as its search query.
        assertEquals("Bebidas?map=c", tree.get(0).getSearchQuery());
    }
}
