package com.dalnetia.vtex.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.activities.ShoppingListsActivity;
import com.dalnetia.vtex.fragments.ReloadableFragment;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.adapters.ShoppingListAdapter;
import app.api.RetryingUnauthorizedHandler;
import app.service.ShoppingListService;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana's shopping lists from the drawer, against the stand-in's list service. Ana has
 * "Mercado semanal" (arroz 1011 ×2, leche 1061 ×6, huevos 1091 ×1) and "Asado" (vino 1131 ×2,
 * gaseosa 1101 ×4).
 */
public class ShoppingListsTest extends AppTestCase {

    private static final String ANA = "ana@example.com";
    private static final String PLATFORM = "front.platform.example/api/";

    private static String string(int id) {
        return context().getString(id);
    }

    private static boolean received(String line) {
        return StandInServer.received().contains(line);
    }

    /** Ana signed in, on the lists screen opened from the drawer's LISTS item. */
    private static Main listsScreen() {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        tapDrawerItem(main, "LISTS");
        waitUntil(() -> listsShown(main), 10000);
        return main;
    }

    private static boolean listsShown(Main main) {
        return "LISTS".equals(screen(main)) && content(main).getView() != null
                && !content(main).getView().findViewById(R.id.progress).isShown();
    }

    private static RecyclerView lists(Main main) {
        return main.findViewById(R.id.shopping_lists_recycler_view);
    }

    /** The shown row of the named list, or null. */
    private static View row(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static int listId(Main main, String name) {
        RecyclerView rows = lists(main);
        return ((ShoppingListAdapter.ShoppingListViewHolder) rows.getChildViewHolder(row(rows, name))).shoppingList.getId();
    }

    private static void acceptDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.alert_dialog_accept).performClick();
    }

    /** The lists activity Main started for a result, built and run as the host would. */
    private static ShoppingListsActivity startedListsActivity(Main main, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        assertEquals(ShoppingListsActivity.class.getName(), started.intent.getComponent().getClassName());
        ShoppingListsActivity activity = Robolectric.buildActivity(ShoppingListsActivity.class, started.intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE || activity.isFinishing(), 10000);
        return activity;
    }

    /** Hands the finished lists activity's result back to Main, as the host does. */
    private static void returnResult(Main main, ShoppingListsActivity activity) {
        waitUntil(activity::isFinishing, 10000);
        Intent result = shadowOf(activity).getResultIntent();
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), result);
        idle(600);
    }

    // The drawer's LISTS item shows the lists with their counts; a row's cart icon puts
    // that list into the cart.
    @Test
    public void drawerListsShowsTheListsAndPutsOneInTheCart() {
        Main main = listsScreen();
        assertEquals(List.of("Mercado semanal", "3 productos", "Asado", "2 productos"), texts(lists(main)));
        assertTrue(received("GET " + PLATFORM + "1/list?customerEmail=ana%40example.com"));

        row(lists(main), "Asado").findViewById(R.id.shopping_list_cart_icon).performClick();
        idle(600);

        assertEquals(Map.of("1131", 2, "1101", 4), cart());
        assertTrue(texts(main.findViewById(R.id.shopping_lists_cart_cartel)).contains(string(R.string.list_added)));
    }

    // A long press starts the selection; delete asks, sends one DELETE per list and drops
    // the rows.
    @Test
    public void selectedListsAreDeleted() {
        Main main = listsScreen();
        int id = listId(main, "Mercado semanal");
        row(lists(main), "Mercado semanal").performLongClick();
        idle(300);

        main.findViewById(R.id.options_header_layout_selection_delete_button).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(string(R.string.delete_single_shopping_list_alert)));
        acceptDialog();
        waitUntil(() -> received("DELETE " + PLATFORM + "1/list/" + id), 5000);
        idle(600);

        assertEquals(List.of("Asado", "2 productos"), texts(lists(main)));
    }

    // Select all, then add to cart: the quantities of every list reach the cart and the
    // selection ends.
    @Test
    public void allSelectedListsGoToTheCart() {
        Main main = listsScreen();
        row(lists(main), "Asado").performLongClick();
        idle(300);
        main.findViewById(R.id.options_header_layout_selection_select_all_button).performClick();
        idle(300);
        main.findViewById(R.id.options_header_layout_selection_add_to_cart).performClick();
        idle(600);

        assertEquals(Map.of("1011", 2, "1061", 6, "1091", 1, "1131", 2, "1101", 4), cart());
        assertTrue(texts(main.findViewById(R.id.shopping_lists_cart_cartel)).contains(string(R.string.lists_added)));
        assertTrue(main.findViewById(R.id.shopping_lists_create_new_list_fab).isShown());
    }

    // A session the list service no longer accepts is renewed once and the lists load.
    @Test
    public void aRejectedSessionIsRenewedOnceAndTheListsLoad() throws Exception {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        rejectSession(main, true);

        main.onNavigateTo("LISTS", ReloadableFragment.class);
        waitUntil(() -> listsShown(main), 10000);

        assertTrue(texts(lists(main)).contains("Asado"));
        assertTrue(User.isLogged(main));
        assertEquals(2, StandInServer.received().stream()
                .filter(line -> line.startsWith("GET " + PLATFORM + "1/list?")).count());
    }

    // When the session cannot be renewed, the user is signed out and sign-in is shown.
    @Test
    public void aSessionThatCannotBeRenewedSignsOutToSignIn() throws Exception {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        rejectSession(main, false);

        main.onNavigateTo("LISTS", ReloadableFragment.class);
        waitUntil(() -> !User.isLogged(main), 10000);
        idle(1000);

        assertEquals("SIGN_IN", screen(main));
    }

    /**
     * The user's service token as the list service no longer accepts it; unless renewable, the
     * sign-in token it would be renewed with has expired too.
     */
    private static void rejectSession(Main main, boolean renewable) throws Exception {
        User user = User.getInstance(main);
        Field token = User.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(user, "expired");
        if (!renewable) {
            Field signInToken = User.class.getDeclaredField("signInToken");
            signInToken.setAccessible(true);
            signInToken.set(user, StandInServer.tokenFor(ANA, -60));
        }
    }

    // The create button opens the name form; the new list comes back and shows as a row.
    @Test
    public void theCreateButtonOpensTheFormAndTheNewListShows() {
        Main main = listsScreen();
        main.findViewById(R.id.shopping_lists_create_new_list_fab).performClick();
        ShoppingListsActivity activity = startedListsActivity(main, 327);
        assertFalse(activity.findViewById(R.id.create_list_no_lists_created_message).isShown());

        ((EditText) activity.findViewById(R.id.create_list_edit_text)).setText("Fiesta");
        activity.findViewById(R.id.create_list_button).performClick();
        returnResult(main, activity);

        assertTrue(received("PUT " + PLATFORM + "1/list {\"name\":\"Fiesta\",\"email\":\"ana@example.com\"}"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(List.of("Mercado semanal", "3 productos", "Asado", "2 productos", "Fiesta", "0 productos"),
                texts(lists(main)));
    }

    // An empty name is refused on the form; a name already taken gets its message.
    @Test
    public void emptyAndDuplicateNamesAreRefused() {
        Main main = listsScreen();
        main.findViewById(R.id.shopping_lists_create_new_list_fab).performClick();
        ShoppingListsActivity activity = startedListsActivity(main, 327);
        EditText name = activity.findViewById(R.id.create_list_edit_text);

        activity.findViewById(R.id.create_list_button).performClick();
        assertEquals(string(R.string.create_list_empty_name), name.getError().toString());

        name.setText("asado");
        activity.findViewById(R.id.create_list_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE, 5000);

        assertEquals(string(R.string.shopping_list_already_exists_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(1, StandInServer.received().stream().filter(line -> line.startsWith("PUT " + PLATFORM)).count());
    }

    // Without lists: the lists screen is empty and the form says there are none yet.
    @Test
    public void aUserWithoutListsSeesNoneAndTheFormSaysSo() {
        Main main = launchMain("Norte").get();
        signIn(main, "sofia@example.com");
        main.onNavigateTo("LISTS", ReloadableFragment.class);
        waitUntil(() -> listsShown(main), 10000);
        assertEquals(List.of(), texts(lists(main)));

        main.findViewById(R.id.shopping_lists_create_new_list_fab).performClick();
        ShoppingListsActivity activity = startedListsActivity(main, 327);

        assertTrue(activity.findViewById(R.id.create_list_no_lists_created_message).isShown());
    }

    /** Ana signed in, on a product's page, with the lists picker its "to list" button opens. */
    private static ShoppingListsActivity productPicker(Main main, String productId) {
        main.openProductById(productId);
        waitUntil(() -> main.findViewById(R.id.toList) != null && main.findViewById(R.id.toList).isShown(), 10000);
        main.findViewById(R.id.toList).performClick();
        return startedListsActivity(main, 328);
    }

    private static List<String> checked(RecyclerView options) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            CheckBox option = (CheckBox) options.getChildAt(i);
            if (option.isChecked()) {
                names.add(option.getText().toString());
            }
        }
        return names;
    }

    private static List<String> posts() {
        List<String> posts = new ArrayList<>();
        for (String line : StandInServer.received()) {
            if (line.startsWith("POST " + PLATFORM + "2/list/sku/")) {
                posts.add(line.substring(line.indexOf(' ', 5) + 1));
            }
        }
        return posts;
    }

    // A product page's "to list" button: the picker checks the lists that hold the product,
    // Save sends the newly checked list its new content and the confirmation names it.
    @Test
    public void aProductGoesIntoTheCheckedList() {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        ShoppingListsActivity activity = productPicker(main, "110");
        RecyclerView options = activity.findViewById(R.id.select_list_recycler_view);
        assertEquals(List.of("Mercado semanal", "Asado"), texts(options));
        assertEquals(List.of("Asado"), checked(options));

        row(options, "Mercado semanal").performClick();
        activity.findViewById(R.id.select_list_save_button).performClick();
        returnResult(main, activity);

        assertEquals(List.of("{\"skus\":[{\"skuId\":\"1011\",\"quantity\":2},{\"skuId\":\"1061\",\"quantity\":6},"
                + "{\"skuId\":\"1091\",\"quantity\":1},{\"skuId\":\"1101\",\"quantity\":1}]}"), posts());
        assertEquals(List.of(string(R.string.product_added_to_shopping_list), "Mercado semanal"),
                texts(main.findViewById(R.id.shopping_cartel)));
    }

    // Save stays off until a box changes; a change undone sends nothing; unchecking a list
    // takes the product out of it.
    @Test
    public void uncheckingAListTakesTheProductOut() {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        ShoppingListsActivity activity = productPicker(main, "110");
        RecyclerView options = activity.findViewById(R.id.select_list_recycler_view);
        View save = activity.findViewById(R.id.select_list_save_button);
        assertFalse(save.isEnabled());

        row(options, "Mercado semanal").performClick();
        row(options, "Mercado semanal").performClick();
        assertTrue(save.isEnabled());
        save.performClick();
        idle(500);
        assertEquals(List.of(), posts());
        assertFalse(activity.isFinishing());

        row(options, "Asado").performClick();
        save.performClick();
        returnResult(main, activity);

        assertEquals(List.of("{\"skus\":[{\"skuId\":\"1131\",\"quantity\":2}]}"), posts());
    }

    // "create a new list" in the picker makes the list and comes back to the picker
    // with it.
    @Test
    public void aListCreatedInThePickerCanTakeTheProduct() {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        ShoppingListsActivity activity = productPicker(main, "110");
        activity.findViewById(R.id.select_list_create_new_list_layout).performClick();
        idle(300);
        ((EditText) activity.findViewById(R.id.create_list_edit_text)).setText("Fiesta");
        activity.findViewById(R.id.create_list_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.select_list_recycler_view) != null
                && texts(activity.findViewById(R.id.select_list_recycler_view)).contains("Fiesta"), 5000);

        row(activity.findViewById(R.id.select_list_recycler_view), "Fiesta").performClick();
        activity.findViewById(R.id.select_list_save_button).performClick();
        returnResult(main, activity);

        assertEquals(List.of("{\"skus\":[{\"skuId\":\"1101\",\"quantity\":1}]}"), posts());
        assertEquals(List.of(string(R.string.product_added_to_shopping_list), "Fiesta"),
                texts(main.findViewById(R.id.shopping_cartel)));
    }

    // The mini cart's "save cart" puts every cart product, with its quantity, into the one
    // picked list.
    @Test
    public void theWholeCartGoesIntoOneList() {
        configure("emailOptIn", true);
        Main main = listsScreen();
        row(lists(main), "Asado").findViewById(R.id.shopping_list_cart_icon).performClick();
        main.findViewById(R.id.minicartIcon).performClick();
        waitUntil(() -> main.findViewById(R.id.save_cart_in_shopping_list_button).isShown()
                && StandInServer.received().stream().anyMatch(line -> line.contains("/cart/simulate")), 10000);
        idle(1000);

        main.findViewById(R.id.save_cart_in_shopping_list_button).performClick();
        ShoppingListsActivity activity = startedListsActivity(main, 329);
        RecyclerView options = activity.findViewById(R.id.select_single_shopping_list_recycler_view);
        View save = activity.findViewById(R.id.select_list_save_button);
        assertFalse(save.isEnabled());
        row(options, "Mercado semanal").performClick();
        save.performClick();
        returnResult(main, activity);

        assertEquals(List.of("{\"skus\":[{\"skuId\":\"1011\",\"quantity\":2},{\"skuId\":\"1061\",\"quantity\":6},"
                + "{\"skuId\":\"1091\",\"quantity\":1},{\"skuId\":\"1131\",\"quantity\":2},"
                + "{\"skuId\":\"1101\",\"quantity\":4}]}"), posts());
        assertEquals(List.of(string(R.string.product_list_added_to_shopping_list), "Mercado semanal"),
                texts(main.findViewById(R.id.shopping_cartel)));
    }

    // When the picker's session cannot be renewed, it closes asking for sign-in and Main
    // signs out to the sign-in screen.
    @Test
    public void aPickerWhoseSessionCannotBeRenewedSendsToSignIn() throws Exception {
        Main main = launchMain("Norte").get();
        signIn(main, ANA);
        main.openProductById("110");
        waitUntil(() -> main.findViewById(R.id.toList) != null && main.findViewById(R.id.toList).isShown(), 10000);
        rejectSession(main, false);

        main.findViewById(R.id.toList).performClick();
        ShoppingListsActivity activity = startedListsActivity(main, 328);
        returnResult(main, activity);
        idle(600);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("REQUEST_SIGN_IN", false));
        assertFalse(User.isLogged(main));
        assertEquals("SIGN_IN", screen(main));
    }

    private static RecyclerView listProducts(Main main) {
        return main.findViewById(R.id.shopping_list_detail_list_view);
    }

    /** The opened list's screen, once its products have loaded. */
    private static Main openList(String name) {
        Main main = listsScreen();
        row(lists(main), name).performClick();
        waitUntil(() -> "PRODUCTS_LIST".equals(screen(main)) && content(main).getView() != null
                && !content(main).getView().findViewById(R.id.progress).isShown(), 10000);
        idle(300);
        return main;
    }

    // A list row opens the list: its products with their quantities, the count and the
    // total; "add to cart" buys it all; a product tap opens its page.
    @Test
    public void aListShowsItsProductsAndTotalAndBuysThem() {
        Main main = openList("Asado");

        assertEquals(List.of("Brisa", "Gaseosa Cola Brisa", "$ 2.261", "($ 5.111 x L)", "4", "Montaña Azul",
                "Vino Tinto Cabernet Montaña Azul", "$ 39.151", "$ 46.291", "($ 50.118 x L)", "2"), plainTexts(listProducts(main)));
        assertEquals(List.of("Productos: 2", "$ 87.346", string(R.string.layout_add_to_cart)),
                plainTexts(main.findViewById(R.id.shopping_list_detail_buy_layout)));

        main.findViewById(R.id.shopping_list_detail_buy_button).performClick();
        idle(600);

        assertEquals(Map.of("1131", 2, "1101", 4), cart());
        assertTrue(texts(main.findViewById(R.id.shopping_list_detail_cartel_message)).contains(string(R.string.list_added)));

        row(listProducts(main), "Vino Tinto Cabernet Montaña Azul").performClick();
        waitUntil(() -> "PRODUCT".equals(screen(main)), 5000);
        idle(1500);
        assertTrue(texts(content(main).getView()).contains("Vino Tinto Cabernet Montaña Azul"));
    }

    // A long press selects a product; delete asks, sends the SKU and drops the row, count
    // and total; the selected products go to the cart.
    @Test
    public void selectedProductsAreRemovedOrBought() {
        Main main = openList("Asado");
        row(listProducts(main), "Gaseosa Cola Brisa").performLongClick();
        idle(300);

        main.findViewById(R.id.options_header_layout_selection_add_to_cart).performClick();
        idle(300);
        assertEquals(Map.of("1101", 4), cart());
        assertTrue(texts(main.findViewById(R.id.shopping_list_detail_cartel_message)).contains(string(R.string.products_added)));

        main.findViewById(R.id.options_header_layout_selection_delete_button).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(string(R.string.delete_single_shopping_list_product_alert)));
        acceptDialog();
        waitUntil(() -> StandInServer.received().stream().anyMatch(line -> line.startsWith("DELETE " + PLATFORM + "2/list/sku/")), 5000);
        idle(600);

        assertTrue(StandInServer.received().stream().anyMatch(line -> line.startsWith("DELETE " + PLATFORM + "2/list/sku/")
                && line.endsWith(" skuIds=1101")));
        assertEquals(List.of("Montaña Azul", "Vino Tinto Cabernet Montaña Azul", "$ 39.151", "$ 46.291", "($ 50.118 x L)", "2"),
                plainTexts(listProducts(main)));
        main.findViewById(R.id.options_header_layout_selection_back_button).performClick();
        assertEquals(List.of("Productos: 1", "$ 78.302"), plainTexts(main.findViewById(R.id.shopping_list_detail_buy_layout)).subList(0, 2));
    }

    // A list deleted elsewhere in the meantime cannot open: the service's status shows.
    @Test
    public void aListDeletedElsewhereShowsTheError() {
        Main main = listsScreen();
        CountDownLatch deleted = new CountDownLatch(1);
        ShoppingListService.getInstance(main).deleteShoppingLists(List.of(listId(main, "Asado")),
                new RetryingUnauthorizedHandler<Object>(main) {
                    @Override
                    public void onResponse(Object response) {
                        deleted.countDown();
                    }

                    @Override
                    public void onError(String message) {
                    }

                    @Override
                    protected void onRetry() {
                    }

                    @Override
                    protected void onRetryExhausted() {
                    }
                });
        waitUntil(() -> deleted.getCount() == 0, 5000);

        row(lists(main), "Asado").performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);

        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
    }
}
