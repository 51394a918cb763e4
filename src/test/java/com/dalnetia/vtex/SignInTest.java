package com.dalnetia.vtex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnetia.vtex.fragments.OrdersFragment;
import com.dalnetia.vtex.fragments.ReloadableFragment;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mercaldas.android.vtex.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, session, sign-out and device registration, from the app's start against the stand-in. */
public class SignInTest extends AppTestCase {

    private static final String SIGN_IN_PAGE = "https://signin.example/vtex/sign-in?an=storeapp";

    private static String drawerEmail(Main main) {
        return ((TextView) main.findViewById(R.id.navigationEmail)).getText().toString();
    }

    private static String string(int id) {
        return context().getString(id);
    }

    private static Main openSignIn(Main main) {
        main.findViewById(R.id.login).performClick();
        idle(600);
        assertEquals("SIGN_IN", screen(main));
        return main;
    }

    private static void continueWithoutSignIn(Main main) {
        content(main).getView().findViewById(R.id.text_view_continue_without_sign_in).performClick();
        idle(600);
    }

    /** The sign-in page at the given address hands the token to the bridge, as its script does. */
    private static void pageHandsOver(Main main, String pageUrl, String token) {
        handOverToken(main, pageUrl, token);
        idle(1500);
    }

    /** The result Google's sign-in activity hands back for the given account or status. */
    private static Intent googleResult(GoogleSignInAccount account, Status status) {
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status);
    }

    /** A Google account as the library restores it from its JSON form, with the given ID token. */
    private static GoogleSignInAccount googleAccount(String email, String idToken) throws JSONException {
        return GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"givenName\":\"Luis\",\"familyName\":\"Pérez\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[]}");
    }

    // The drawer's login item opens sign-in; "continue without signing in" goes back.
    @Test
    public void drawerLoginOpensSignInAndContinueGoesBack() {
        Main main = openSignIn(launchMain("Norte").get());
        assertTrue(texts(content(main).getView()).contains(string(R.string.layout_sign_in)));
        assertFalse(texts(content(main).getView()).contains(string(R.string.layout_register)));

        continueWithoutSignIn(main);

        assertEquals("HOME", screen(main));
        assertFalse(User.isLogged(main));
    }

    // Each action that needs a user opens sign-in instead.
    @Test
    public void actionsThatNeedAUserOpenSignIn() {
        configure("checkoutEnabled", true);
        Main main = launchMain("Norte").get();
        Map<String, Runnable> actions = new LinkedHashMap<>();
        actions.put("orders", () -> main.onNavigateTo("ORDERS", OrdersFragment.class));
        actions.put("lists", () -> main.onNavigateTo("LISTS", ReloadableFragment.class));
        actions.put("add to list", () -> main.addSkuToShoppingList(null, "PRODUCT"));
        actions.put("save the cart to a list", () -> main.addSkusToShoppingList(new ArrayList<>()));
        actions.put("cart sync", () -> main.synchronizeCart(null));
        actions.put("QR scan", () -> main.onScannerClicked(true));
        for (Map.Entry<String, Runnable> action : actions.entrySet()) {
            action.getValue().run();
            idle(600);
            assertEquals(action.getKey(), "SIGN_IN", screen(main));
            continueWithoutSignIn(main);
            assertNotEquals(action.getKey(), "SIGN_IN", screen(main));
        }
    }

    // With a registration page configured, the sign-in screen's link opens it.
    @Test
    public void registerLinkOpensTheConfiguredRegistrationPage() {
        configure("countryCode", "https://www.examplestore.example/registro");
        Main main = openSignIn(launchMain("Norte").get());

        content(main).getView().findViewById(R.id.text_view_register_user).performClick();
        idle(600);

        assertEquals("USER_REGISTRATION", screen(main));
        WebView page = content(main).getView().findViewById(R.id.webView);
        assertEquals("https://www.examplestore.example/registro?app=1", shadowOf(page).getLastLoadedUrl());
    }

    // The web login loads the sign-in page, takes its token and saves the user it belongs to.
    @Test
    public void webLoginSavesTheUser() throws Exception {
        Main main = openSignIn(launchMain("Norte").get());
        main.findViewById(R.id.vtexSignIn).performClick();
        idle(600);
        assertEquals("VTEX_SIGN_IN", screen(main));
        assertEquals(SIGN_IN_PAGE, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        String token = StandInServer.tokenFor("ana@example.com");
        pageHandsOver(main, SIGN_IN_PAGE, token);

        waitUntil(() -> receivedStartingWith("GET vtexid.vtex.com.br/api/vtexid/pub/authenticated/user?authToken=" + token), 5000);
        User.destroyInstance();
        assertEquals("ana@example.com", User.getInstance(main).getEmail());
        assertEquals("vtex", User.getInstance(main).getSignInLoginType());
        assertNull(main.getFragmentManager().findFragmentByTag("VTEX_SIGN_IN"));
        assertNull(main.getFragmentManager().findFragmentByTag("SIGN_IN"));
    }

    // Signing in from the orders screen shows the email and reloads the orders as signed in.
    @Test
    public void signingInReloadsTheOpenScreenAndShowsTheEmail() {
        Main main = launchMain("Norte").get();
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(600);
        assertEquals("SIGN_IN", screen(main));

        signIn(main, "ana@example.com");
        idle(1500);

        assertEquals("ORDERS", screen(main));
        assertTrue(receivedStartingWith("GET front.janis.in/api/1/order/vtex?page=1"));
        assertTrue(texts(content(main).getView()).contains("1180010501001-01"));
        assertEquals("ana@example.com", drawerEmail(main));
    }

    // The QR scan that asked for sign-in resumes once signed in.
    @Test
    public void pendingQrScanResumesAfterSignIn() {
        configure("checkoutEnabled", true);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        Main main = launchMain("Norte").get();
        main.onScannerClicked(true);
        idle(600);

        signIn(main, "ana@example.com");
        idle(600);

        Intent scan = shadowOf(main).getNextStartedActivity();
        assertNotNull(scan);
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("PAYMENT_URL_SCAN_MODE", false));
    }

    // Where the config asks for it, signing in makes the user's session and applies its store.
    @Test
    public void signingInMakesTheSessionWhenTheConfigAsks() {
        configure("rememberSession", false);
        configure("couponEnabled", true);
        configure("setGuest", true);
        Main main = launchMain("Norte").get();

        signIn(main, "luis@example.com");
        idle(1500);

        waitUntil(() -> receivedStartingWith("PUT shop.vtexcommercestable.example/api/sessions"), 5000);
        assertEquals("Sur", Store.restore(main).getName());
        assertEquals("Sur", ((TextView) main.findViewById(R.id.storeName)).getText().toString());
        assertTrue(User.isLogged(main));
    }

    // Signing in registers the device with the shop's back end.
    @Test
    public void signingInRegistersTheDevice() {
        Main main = launchMain("Norte").get();

        signIn(main, "luis@example.com");
        idle(600);

        assertTrue(StandInServer.received().stream().anyMatch(line ->
                line.matches("PUT front\\.janis\\.in/api/2/customer/device/[^/ ]+ \\{\"email\":\"luis@example.com\"}")));
    }

    // The drawer's logout signs out: the drawer, the user and the screen go back to a guest's.
    @Test
    public void drawerLogoutSignsOut() {
        Main main = launchMain("Norte").get();
        signIn(main, "ana@example.com");
        main.onNavigateTo("ORDERS", OrdersFragment.class);
        idle(1000);

        main.findViewById(R.id.logout).performClick();
        idle(1000);

        assertEquals("HOME", screen(main));
        assertEquals("-", drawerEmail(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        assertTrue(context().getSharedPreferences("user", 0).getAll().isEmpty());
        assertFalse(User.isLogged(main));
    }

    // A 401 after the sign-in token has expired signs out, with the toast, home and sign-in;
    // without the notify setting it leaves the user signed in.
    @Test
    public void expiredSessionSignsOutWithTheNotifySetting() {
        configure("couponEnabled", true);
        Main main = launchMain("Norte").get();
        signInWithToken(main, StandInServer.tokenFor("ana@example.com", 3));
        idle(3000);

        main.handleUnauthorized();
        idle(300);
        assertTrue(User.isLogged(main));
        assertNull(ShadowToast.getTextOfLatestToast());

        configure("notifyEnabled", true);
        main.applyQueryParams(new SearchQueryParams("arroz"));
        idle(1500);

        assertEquals(string(R.string.user_session_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(User.isLogged(main));
        assertEquals("-", drawerEmail(main));
        assertEquals("SIGN_IN", screen(main));
        assertNotNull(main.getFragmentManager().findFragmentByTag("HOME"));
    }

    // Google sign-in starts Google's activity; its result saves a user of type google.
    @Test
    public void googleSignInSavesAGoogleUser() throws Exception {
        configure("smartSearch", true);
        Main main = openSignIn(launchMain("Norte").get());
        ((ViewGroup) main.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started != null && started.requestCode != 9001) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull(started);

        String token = StandInServer.tokenFor("luis@example.com");
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                googleResult(googleAccount("luis@example.com", token), Status.RESULT_SUCCESS));
        waitUntil(() -> User.isLogged(main), 5000);
        idle(600);

        assertEquals("google", User.getInstance(main).getSignInLoginType());
        assertEquals("luis@example.com", drawerEmail(main));
        assertEquals("HOME", screen(main));
    }

    // A failed Google sign-in shows the error toast, a cancelled one does not, and a token the
    // shop refuses logs the user out again.
    @Test
    public void failedGoogleSignInShowsTheErrorToast() throws Exception {
        configure("smartSearch", true);
        Main main = openSignIn(launchMain("Norte").get());

        main.onActivityResult(9001, Activity.RESULT_CANCELED, googleResult(null, new Status(12501)));
        idle(300);
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onActivityResult(9001, Activity.RESULT_CANCELED, googleResult(null, new Status(CommonStatusCodes.NETWORK_ERROR)));
        idle(300);
        assertEquals(string(R.string.google_authentication_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        main.onActivityResult(9001, Activity.RESULT_OK,
                googleResult(googleAccount("luis@example.com", "not-a-google-token"), Status.RESULT_SUCCESS));
        idle(1500);
        assertEquals(string(R.string.google_authentication_error), ShadowToast.getTextOfLatestToast());
        assertFalse(User.isLogged(main));
        assertEquals("SIGN_IN", screen(main));
    }

    // The Facebook button shows and starts Facebook's login; a failed login shows the error toast.
    @Test
    public void facebookLoginFailureShowsTheErrorToast() {
        configure("cartEnabled", true);
        FacebookSdk.setApplicationId("100000000000001");
        FacebookSdk.sdkInitialize(context());
        Main main = openSignIn(launchMain("Norte").get());
        View facebook = main.findViewById(R.id.facebook_login_button);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertTrue(facebook.getHeight() > 0);

        facebook.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started != null && !started.intent.getComponent().getClassName().equals("com.facebook.FacebookActivity")) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(300);

        assertEquals(string(R.string.facebook_authentication_error), ShadowToast.getTextOfLatestToast());
        assertFalse(User.isLogged(main));
    }

    // The bridge takes a token only from the sign-in page, and only one the sign-in service knows.
    @Test
    public void bridgeRefusesForeignPagesAndUnknownTokens() throws Exception {
        Main main = openSignIn(launchMain("Norte").get());
        main.findViewById(R.id.vtexSignIn).performClick();
        idle(600);

        pageHandsOver(main, "https://www.examplestore.example/", StandInServer.tokenFor("ana@example.com"));
        assertFalse(receivedStartingWith("GET vtexid.vtex.com.br"));

        pageHandsOver(main, SIGN_IN_PAGE, "not-a-token");
        waitUntil(() -> receivedStartingWith("GET vtexid.vtex.com.br"), 5000);
        assertFalse(User.isLogged(main));
        assertEquals("VTEX_SIGN_IN", screen(main));
    }

    // Session validity: an order-locked start whose saved sign-in has expired gets the toast and
    // sign-in on an empty stack, without "continue without signing in".
    @Test
    public void orderLockedStartWithAnExpiredSessionAsksToSignIn() {
        configure("orderLocked", true);
        configure("rememberSession", false);
        configure("couponEnabled", true);
        context().getSharedPreferences("user", 0).edit().putString("email", "ana@example.com")
                .putString("sign_in_login_type", "vtex")
                .putString("sign_in_token", StandInServer.tokenFor("ana@example.com", -60)).commit();

        Main main = launchMain("Norte").get();
        idle(1000);

        waitUntil(() -> receivedStartingWith("PUT shop.vtexcommercestable.example/api/sessions"), 5000);
        assertEquals(string(R.string.user_session_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(User.isLogged(main));
        assertEquals("SIGN_IN", screen(main));
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, main.findViewById(R.id.text_view_continue_without_sign_in).getVisibility());
    }
}
