package com.dalnetia.vtex.orders;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.fragments.OrdersFragment;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.OutOfStockDialog;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.api.HttpClient;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orders list, one order's page and repeating an order, from Main against the
 * stand-in. Ana has three orders at Norte: 1180010501001-01 (02/05/2024, invoiced: 2 x 1011,
 * 6 x 1061, 3 x 1101), 1180010501002-01 (11/06/2024, canceled: 1 x 1191) and 1180010501003-01
 * (20/07/2024, in progress: 1051, 1161, 2 x 1121); Luis has one at Sur.
 */
public class OrdersTest extends AppTestCase {

    private static final String FIRST = "1180010501001-01";
    private static final String SECOND = "1180010501002-01";
    private static final String THIRD = "1180010501003-01";

    private static String string(int id) {
        return context().getString(id);
    }

    private static boolean received(String line) {
        return StandInServer.received().contains(line);
    }

    private static Main signedIn(String email) {
        Main main = launchMain("Norte").get();
        signIn(main, email);
        idle(600);
        return main;
    }

    private static void openOrdersFromTheDrawer(Main main) {
        tapDrawerItem(main, "ORDERS");
        idle(600);
    }

    /** The shown order rows, laid out as on the phone's screen. */
    private static List<View> rows(Main main) {
        RecyclerView list = content(main).getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The first text of each row: the order's number. */
    private static List<String> rowNumbers(Main main) {
        List<String> numbers = new ArrayList<>();
        for (View row : rows(main)) {
            numbers.add(plainTexts(row).get(0));
        }
        return numbers;
    }

    /** Waits for the listed orders to become the expected ones, then asserts them. */
    private static void assertRows(Main main, List<String> expected) {
        for (long waited = 0; !rowNumbers(main).equals(expected) && waited < 10000; waited += 100) {
            idle(100);
        }
        assertEquals(expected, rowNumbers(main));
    }

    private static EditText field(Main main, int id) {
        return content(main).getView().findViewById(id);
    }

    /** Types the text key by key into the field, then presses the keyboard's search key. */
    private static void search(EditText field, String typed) {
        for (char c : typed.toCharArray()) {
            field.getText().append(c);
        }
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(300);
    }

    /** Opens the order's page as its row does and returns it once its header is filled. */
    private static View orderPage(Main main, String orderId) {
        main.openOrder(orderId);
        idle(300);
        assertEquals("ORDER", screen(main));
        View page = content(main).getView();
        TextView number = page.findViewById(R.id.orderId);
        waitUntil(() -> number.getText().length() > 0, 10000);
        return page;
    }

    /** Taps "repeat order" and returns the repeat message once it shows, or null for a dialog. */
    private static String repeat(View page) {
        Dialog before = ShadowDialog.getLatestDialog();
        View message = page.findViewById(R.id.repeat_order_message);
        page.findViewById(R.id.repeat_order_button).performClick();
        waitUntil(() -> message.getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != before, 10000);
        return message.getVisibility() == View.VISIBLE ? texts(message).get(0) : null;
    }

    /** Another shopper buys these units through the store's web checkout. */
    private static void anotherShopperBuys(String... skuAndQuantity) throws IOException {
        StringBuilder add = new StringBuilder("https://www.examplestore.example/checkout/cart/add?sc=1");
        for (int i = 0; i < skuAndQuantity.length; i += 2) {
            add.append("&sku=").append(skuAndQuantity[i]).append("&qty=").append(skuAndQuantity[i + 1]);
        }
        HttpURLConnection cart = (HttpURLConnection) new URL(add.toString()).openConnection();
        assertEquals(200, cart.getResponseCode());
        HttpURLConnection place = (HttpURLConnection) new URL("https://www.examplestore.example/checkout/orderPlaced").openConnection();
        place.setInstanceFollowRedirects(false);
        place.setRequestMethod("POST");
        place.setDoOutput(true);
        place.setRequestProperty("Cookie", cart.getHeaderField("Set-Cookie").split(";")[0]);
        place.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        place.getOutputStream().write("street=Calle+1".getBytes(StandardCharsets.UTF_8));
        assertEquals(303, place.getResponseCode());
    }

    /** The API token the app keeps for the user is replaced by one the shop no longer accepts. */
    private static void apiTokenRejected(Main main, boolean signInTokenToo) {
        SharedPreferences.Editor prefs = main.getSharedPreferences("user", 0).edit().putString("token", "rejected");
        if (signInTokenToo) {
            prefs.putString("sign_in_token", "rejected");
        }
        prefs.commit();
        User.destroyInstance();
    }

    // The drawer's "my orders" lists the signed-in user's orders, newest first.
    @Test
    public void drawerListsTheOrdersWithNumberDateStatusAndTotal() {
        Main main = signedIn("ana@example.com");

        openOrdersFromTheDrawer(main);

        assertEquals("ORDERS", screen(main));
        assertRows(main, List.of(THIRD, SECOND, FIRST));
        assertTrue(received("GET front.janis.in/api/1/order/vtex?page=1"));
        List<View> rows = rows(main);
        assertEquals(List.of(THIRD, "20/07/2024", "$ 31.272", "En preparación"), plainTexts(rows.get(0)));
        assertEquals(List.of(SECOND, "11/06/2024", "$ 168.381", "Cancelado"), plainTexts(rows.get(1)));
        assertEquals(List.of(FIRST, "02/05/2024", "$ 40.783", "Facturado"), plainTexts(rows.get(2)));
    }

    // Tapping a row opens its page: header, status bullet, totals and products; a product opens.
    @Test
    public void orderRowOpensItsPage() {
        Main main = signedIn("ana@example.com");
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(300);
        assertRows(main, List.of(THIRD, SECOND, FIRST));

        rows(main).get(2).performClick();
        waitUntil(() -> "ORDER".equals(screen(main))
                && ((TextView) content(main).getView().findViewById(R.id.orderId)).getText().length() > 0, 10000);

        assertTrue(received("GET front.janis.in/api/1/order/vtex/" + FIRST));
        View page = content(main).getView();
        List<String> texts = plainTexts(page);
        assertTrue(texts.containsAll(List.of(FIRST, "02/05/2024", "Facturado", "Tarjeta de crédito", "Ana Gómez",
                "Recibe: Ana Gómez", "Transportes Rápidos", "Calle 145 # 19-40", "$ 33.800", "$ 5.900", "$ 1.083",
                "$ 40.783", "Dejar en portería", "Arroz Blanco Doña Rosa 500 g", "Leche Entera La Vaquita 1 L",
                "Gaseosa Cola Brisa 400 ml")));
        assertTrue(page.findViewById(R.id.order_status_billed).isSelected());
        assertFalse(page.findViewById(R.id.order_status_in_progress).isSelected());
        assertEquals(View.GONE, page.findViewById(R.id.cancel).getVisibility());

        RecyclerView products = page.findViewById(R.id.orderItems);
        products.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 1080, 600);
        products.getChildAt(0).performClick();
        idle(1500);

        assertEquals("PRODUCT", screen(main));
    }

    // "repeat order" puts the order's SKUs into the cart and says so.
    @Test
    public void repeatOrderPutsItsSkusInTheCart() {
        Main main = signedIn("ana@example.com");
        View page = orderPage(main, FIRST);

        String message = repeat(page);

        assertEquals(string(R.string.repeat_order_all_added), message);
        assertEquals(Map.of("1011", 2, "1061", 6, "1101", 3), cart());
        assertTrue(main.getSharedPreferences("cart", 0).getAll().toString().contains("1101"));
    }

    // Signed out, the orders ask for sign-in; the signed-out view's button asks again; once
    // signed in each order is listed once.
    @Test
    public void signedOutViewAsksForSignInAndSigningInListsEachOrderOnce() {
        Main main = launchMain("Norte").get();
        openOrdersFromTheDrawer(main);
        assertEquals("SIGN_IN", screen(main));

        content(main).getView().findViewById(R.id.text_view_continue_without_sign_in).performClick();
        idle(600);
        assertEquals("ORDERS", screen(main));
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.noLogin).getVisibility());

        content(main).getView().findViewById(R.id.ordersLogin).performClick();
        idle(600);
        assertEquals("SIGN_IN", screen(main));

        signIn(main, "ana@example.com");
        idle(1500);
        assertEquals("ORDERS", screen(main));
        assertEquals(View.GONE, content(main).getView().findViewById(R.id.noLogin).getVisibility());
        assertRows(main, List.of(THIRD, SECOND, FIRST));
    }

    // List/grid toggle; filters by number (the sequence outside default mode) and by date,
    // typed through the dd/MM/yyyy mask or picked; an unreadable date is refused.
    @Test
    public void layoutToggleAndFiltersByNumberAndDate() {
        configure("defaultMode", false);
        Main main = signedIn("ana@example.com");
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(300);
        assertRows(main, List.of("501003", "501002", "501001"));
        View screen = content(main).getView();
        RecyclerView list = screen.findViewById(R.id.list);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        screen.findViewById(R.id.listViewIcon).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(screen.findViewById(R.id.listViewIcon).isEnabled());
        assertEquals(3, rows(main).size());

        EditText number = field(main, R.id.orders_number_filter_text);
        search(number, "1002");
        assertEquals(List.of("501002"), rowNumbers(main));
        number.setText("");
        assertEquals(3, rows(main).size());

        EditText date = field(main, R.id.orders_date_filter_text);
        search(date, "20072024");
        assertEquals("20/07/2024", date.getText().toString());
        assertEquals(List.of("501003"), rowNumbers(main));

        date.setText("");
        search(date, "2");
        assertEquals(string(R.string.invalid_date_filter_message), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(main).size());

        screen.findViewById(R.id.orders_date_filter_icon).performClick();
        idle(300);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DatePickerFragment")).getDialog();
        picker.updateDate(2024, 5, 11);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("11/06/2024", date.getText().toString());
        assertEquals(List.of("501002"), rowNumbers(main));
    }

    // A rejected API token is renewed with the sign-in token and the orders load; when the
    // sign-in token is refused too, the user is signed out and asked to sign in.
    @Test
    public void rejectedTokenIsRenewedOrTheUserSignedOut() {
        Main main = signedIn("ana@example.com");
        apiTokenRejected(main, false);

        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(300);
        assertRows(main, List.of(THIRD, SECOND, FIRST));
        assertTrue(User.isLogged(main));
        assertFalse("rejected".equals(main.getSharedPreferences("user", 0).getString("token", null)));

        apiTokenRejected(main, true);
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(2000);
        assertFalse(User.isLogged(main));
        assertEquals("SIGN_IN", screen(main));
    }

    // Only orders placed at the saved store are listed; choosing another store reloads them,
    // and the date mask still works after the reload.
    @Test
    public void ordersOfTheSavedStoreOnlyAndStoreChangeReloads() {
        Main main = signedIn("luis@example.com");
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(300);
        waitUntil(() -> content(main).getView().findViewById(R.id.noResults).getVisibility() == View.VISIBLE, 10000);
        assertEquals(List.of(), rowNumbers(main));

        main.onStoreSelected(saveStore("Sur"));
        waitUntil(() -> content(main).getView().findViewById(R.id.noResults).getVisibility() == View.GONE, 10000);
        assertRows(main, List.of("1180020601001-01"));

        EditText date = field(main, R.id.orders_date_filter_text);
        search(date, "19042024");
        assertEquals("19/04/2024", date.getText().toString());
        assertEquals(List.of(), rowNumbers(main));
        date.setText("");
        assertEquals(List.of("1180020601001-01"), rowNumbers(main));
    }

    // Signed out the page closes; an unknown order closes it; an unreadable answer is retried;
    // a rejected token asks for sign-in.
    @Test
    public void orderPageErrorPaths() throws Exception {
        Main main = launchMain("Norte").get();
        main.openOrder(FIRST);
        idle(1000);
        assertEquals("HOME", screen(main));
        assertFalse(received("GET front.janis.in/api/1/order/vtex/" + FIRST));

        signIn(main, "ana@example.com");
        idle(600);
        main.openOrder("1180010509999-01");
        idle(1500);
        waitUntil(() -> received("GET front.janis.in/api/1/order/vtex/1180010509999-01"), 5000);
        assertEquals("HOME", screen(main));

        Field client = HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        Object original = client.get(null);
        try {
            answerOnceWithHtml(client, "/api/1/order/vtex/" + FIRST);
            View page = orderPage(main, FIRST);
            assertEquals(FIRST, ((TextView) page.findViewById(R.id.orderId)).getText().toString());
            assertEquals(2, StandInServer.received().stream()
                    .filter(line -> line.equals("GET front.janis.in/api/1/order/vtex/" + FIRST)).count());
        } finally {
            client.set(null, original);
        }

        apiTokenRejected(main, false);
        main.openOrder(SECOND);
        idle(1500);
        assertEquals("SIGN_IN", screen(main));
    }

    /** The next answer for the path reaches the app as an HTML page instead of the order. */
    private static void answerOnceWithHtml(Field client, String path) throws Exception {
        Method getClient = HttpClient.class.getDeclaredMethod("getClient");
        getClient.setAccessible(true);
        AtomicBoolean used = new AtomicBoolean();
        client.set(null, ((OkHttpClient) getClient.invoke(null)).newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().equals(path) || used.getAndSet(true)) {
                return response;
            }
            response.close();
            return response.newBuilder().body(ResponseBody.create(MediaType.get("text/html"), "<html>Servicio no disponible</html>")).build();
        }).build());
    }

    // The status bullet follows the status; with the config's cancel page, the link shows for
    // orders not cancelled and opens that page.
    @Test
    public void statusBulletAndCancelLink() {
        configure("assetsUrl", "https://www.examplestore.example/cancelar-pedido");
        Main main = signedIn("ana@example.com");

        View page = orderPage(main, SECOND);
        assertTrue(page.findViewById(R.id.order_status_cancelled).isSelected());
        assertFalse(page.findViewById(R.id.order_status_billed).isSelected());
        assertEquals(View.GONE, page.findViewById(R.id.cancel).getVisibility());

        page = orderPage(main, THIRD);
        assertTrue(page.findViewById(R.id.order_status_in_progress).isSelected());
        assertEquals(View.VISIBLE, page.findViewById(R.id.cancel).getVisibility());
        page.findViewById(R.id.cancel).performClick();
        idle(600);

        assertEquals("CANCEL_ORDERS", screen(main));
        WebView web = content(main).getView().findViewById(R.id.webView);
        assertEquals("https://www.examplestore.example/cancelar-pedido?app=1", shadowOf(web).getLastLoadedUrl());
    }

    // For a verified user: an order none of whose products has stock gives the out-of-stock
    // dialog; products sold out since the page loaded give "some missing" or "all missing".
    @Test
    public void repeatMessagesForMissingProducts() throws IOException {
        configure("verified", true);
        anotherShopperBuys("1191", "12");
        Main main = signedIn("ana@example.com");

        assertNull(repeat(orderPage(main, SECOND)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OutOfStockDialog);
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains(string(R.string.repeat_order_products_without_stock_no_products_added)));
        assertTrue(cart().isEmpty());
        dialog.dismiss();

        View page = orderPage(main, FIRST);
        anotherShopperBuys("1101", "300");
        assertEquals(string(R.string.repeat_order_any_missing), repeat(page));

        page = orderPage(main, THIRD);
        anotherShopperBuys("1051", "50", "1161", "35", "1121", "240");
        assertEquals(string(R.string.repeat_order_all_missing), repeat(page));
    }
}
