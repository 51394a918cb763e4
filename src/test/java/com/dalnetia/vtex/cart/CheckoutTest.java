/*
 * Tests the path from Main's mini cart into the Checkout activity and through the checkout page
 * until the order is placed. Tests either take the Intent Main starts on tapping checkout or build
 * Checkout directly from a saved store and cart. They then inspect the WebView's loaded URL,
 * cookies, chrome and web clients and its BHAndroid bridge. The order test plays the page's own
 * HTTP requests with request, carrying the cart cookie, and feeds the resulting URLs to the web
 * client. It then hands Checkout's result back to Main.
 */
package com.dalnetia.vtex.cart;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.activities.Checkout;
import com.dalnetia.vtex.models.Cart;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.dalnetia.vtex.cart.Shop.click;
import static com.dalnetia.vtex.cart.Shop.saveCart;
import static com.dalnetia.vtex.cart.Shop.savedCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going to checkout and completing the order on the checkout page. */
public class CheckoutTest extends AppTestCase {

    /**
     * Origin of the checkout pages: used for URLs, cookie lookup and turning the relative Location
     * header into an absolute URL.
     */
    private static final String STORE = "https://www.examplestore.example";

    /** Opens the mini cart and taps its checkout button. */
    private static void tapCheckout(Main main) {
        main.findViewById(R.id.minicartIcon).performClick();
        idle(2000);
        // Clicks the checkout button inside the mini cart.
        click(main.findViewById(R.id.minicart), R.id.checkoutButton);
    }

    /** Opens the mini cart and taps its checkout button; returns the intent Main starts. */
    private static Intent checkoutFrom(Main main) {
        tapCheckout(main);
        return nextStarted(main);
    }

    private static ShadowWebView webOf(Activity checkout) {
        return shadowOf((WebView) checkout.findViewById(R.id.webView));
    }

    private static String version() throws PackageManager.NameNotFoundException {
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
    }

    /** The checkout page's HTTP exchange, as its browser would make it with the cart cookie. */
    private static HttpURLConnection request(String method, String url, String cookie, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so that the Location header of the order POST can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code makes the connection send the request and wait for the answer
        // before headers are read.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void checkoutButtonOpensTheCartOnTheCheckoutPage() throws Exception {
        configure("setGuest", true);
        saveCart(context(), "1131", 1, "1061", 2);
        Main main = launchMain("Norte").get();

        Intent intent = checkoutFrom(main);
        assertEquals(Checkout.class.getName(), intent.getComponent().getClassName());
        Checkout checkout = Robolectric.buildActivity(Checkout.class, intent).setup().get();

        // SKUs appear in ascending id order though they were saved with 1131 first; the campaign
        // is the app's versionName.
        assertEquals(STORE + "/checkout/cart/add?utm_source=app&utm_campaign=" + version()
                        + "&sku=1061&qty=2&seller=1&sku=1131&qty=1&seller=1&storeId=norte&sc=1&redirect=true&app=1",
                webOf(checkout).getLastLoadedUrl());
    }

    @Test
    public void checkoutIsRefusedOverTheExpressUnitLimit() throws Exception {
        saveCart(context(), "1131", 1, "1061", 2);
        Main main = launchMain("Norte").get();
        configure("expressEnabled", true);
        configure("expressPreferred", true);
        configure("minQuantity", 2);

        tapCheckout(main);
        idle(500);

        assertEquals("Tu carrito supera el límite de unidades del modo express", ShadowToast.getTextOfLatestToast());
        // Over the express limit Checkout is never started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void checkoutSetsTheSessionCookiesBeforeLoadingWhenTheConfigAsks() throws Exception {
        configure("setSessionCookiesEnabled", true);
        saveStore("Norte");
        saveCart(context(), "1131", 1);

        // Built without an intent, Checkout reads the saved store and cart itself.
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        waitUntil(() -> webOf(checkout).getLastLoadedUrl() != null, 10000);

        String cookies = CookieManager.getInstance().getCookie(STORE);
        // Both session cookies must be set for the store origin before the page loads.
        assertTrue(cookies, cookies.contains("vtex_session=") && cookies.contains("vtex_segment="));
        assertTrue(receivedStartingWith("POST shop.vtexcommercestable.example/api/sessions"));
    }

    @Test
    public void checkoutAnswersTheGeolocationPromptWithThePermissionsAnswer() throws Exception {
        saveStore("Norte");
        saveCart(context(), "1131", 1);
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        AtomicReference<Boolean> allowed = new AtomicReference<>();

        webOf(checkout).getWebChromeClient().onGeolocationPermissionsShowPrompt(STORE,
                (origin, allow, retain) -> allowed.set(allow));
        // Denying fine location under request code 1544 must answer the page's pending geolocation
        // prompt with allow set to false.
        checkout.onRequestPermissionsResult(1544, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(allowed.get());
    }

    @Test
    public void placedOrderEmptiesTheCartAndReturnsToMain() throws Exception {
        Shop.signIn(context(), "ana@example.com", 86400);
        saveCart(context(), "1131", 1);
        Main main = launchMain("Norte").get();
        Intent intent = checkoutFrom(main);
        Checkout checkout = Robolectric.buildActivity(Checkout.class, intent).setup().get();
        ShadowWebView web = webOf(checkout);
        WebView view = checkout.findViewById(R.id.webView);

        HttpURLConnection cart = request("GET", web.getLastLoadedUrl(), null, null);
        // Only the first "name=value" part of Set-Cookie is sent back, as a browser would do.
        String cookie = cart.getHeaderField("Set-Cookie").split(";")[0];
        request("GET", STORE + "/checkout/cart/add?sku=1131&qty=1", cookie, null);
        Object bridge = web.getJavascriptInterface("BHAndroid");
        Method itemUpdated = bridge.getClass().getMethod("itemUpdated", String.class, int.class);
        // getMethod finds only public methods; setAccessible allows the invoke to succeed when the
        // bridge's class itself is not public.
        itemUpdated.setAccessible(true);
        itemUpdated.invoke(bridge, "1131", 2);
        // itemUpdated from the page updates the app's saved cart at once.
        assertEquals(Map.of("1131", 2), savedCart(main));

        String placed = STORE + request("POST", STORE + "/checkout/orderPlaced", cookie, "street=Calle+1&payment=PSE")
                .getHeaderField("Location");
        // Finishing the order-placed page empties the saved cart.
        web.getWebViewClient().onPageFinished(view, placed);
        assertEquals(Map.of(), savedCart(main));
        // The orders URL is taken over by the app instead of loading in the WebView, and Checkout
        // finishes.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, STORE + "/_secure/account/orders"));
        assertTrue(checkout.isFinishing());

        // Checkout's result is handed back to Main, which then shows the orders screen with an
        // empty cart.
        shadowOf(main).receiveResult(intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        idle(1000);
        assertEquals("ORDERS", screen(main));
        assertTrue(Cart.getInstance().isEmpty());
    }
}
