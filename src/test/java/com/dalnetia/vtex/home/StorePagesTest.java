/*
 * Drives a launched Main to its home screen and checks where the store's web pages, links and
 * icons lead. `webView` waits for the fragment with the given tag and takes its `WebView`.
 * `follow` asks that view's client whether it takes over a URL instead of loading it. The tests
 * then read either the view's last loaded URL or the next activity Main started.
 */
package com.dalnetia.vtex.home;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.dalnetia.vtex.home.HomeTest.home;
import static com.dalnetia.vtex.home.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's terms and contact pages, its social links and the regret page. */
public class StorePagesTest extends AppTestCase {

    private static final String STORE = "https://www.examplestore.example";

    private static WebView webView(Main main, String tag) {
        return waitFor(main, tag).findViewById(R.id.webView);
    }

    /**
     * Returns the client's `shouldOverrideUrlLoading` answer: true means the client handled the
     * URL itself, false leaves the load to the `WebView`.
     */
    private static boolean follow(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void drawerOpensTheTermsAndContactPages() {
        Main main = launchMain("Norte").get();
        home(main);

        tapDrawerItem(main, "TERMS");
        // Pages opened from the drawer load the store path with `?app=1` appended.
        assertEquals(STORE + "/institucional/terminos-del-portal?app=1",
                shadowOf(webView(main, "TERMS")).getLastLoadedUrl());

        tapDrawerItem(main, "CONTACT");
        assertEquals(STORE + "/institucional/contacto?app=1",
                shadowOf(webView(main, "CONTACT")).getLastLoadedUrl());
    }

    @Test
    public void contactLinksLeaveThePageAsRouted() {
        Main main = launchMain("Norte").get();
        home(main);
        tapDrawerItem(main, "CONTACT");
        WebView page = webView(main, "CONTACT");

        // With the default configuration a `tel:` link is not taken over, so the page itself would
        // load it.
        assertFalse(follow(page, "tel:6015550101"));
        assertTrue(follow(page, STORE + "/institucional/terminos-del-portal"));
        // A link back into the store site is handed to an outside activity with the URL exactly as
        // followed, without `?app=1`.
        assertEquals(STORE + "/institucional/terminos-del-portal", shadowOf(main).getNextStartedActivity().getDataString());

        // Once "offerEnabled" is set, the same `tel:` link is taken over by the client.
        configure("offerEnabled", true);
        assertTrue(follow(page, "tel:6015550101"));
        // Nothing in the test package manager resolves `ACTION_DIAL` yet, so no activity starts
        // and a toast reports instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context().getString(R.string.device_cannot_make_calls), ShadowToast.getTextOfLatestToast());

        Intent dial = new Intent(Intent.ACTION_DIAL);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a resolver for `ACTION_DIAL` makes the dial path available, so the next
        // follow starts a dial intent carrying the number.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertTrue(follow(page, "tel:6015550101"));
        assertEquals("tel:6015550101", shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(follow(page, "https://api.whatsapp.com/send?phone=576015550101&text=Hola"));
        // The WhatsApp link is also taken over, and the intent it starts has data that names
        // `com.whatsapp`.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("com.whatsapp"));
    }

    @Test
    public void socialIconsOpenTheStoresPagesAndTheRegretPage() {
        // The regret page loads whatever URL is configured under "zipCode", with `?app=1`
        // appended.
        configure("zipCode", STORE + "/institucional/retracto");
        Main main = launchMain("Norte").get();
        View home = home(main);

        home.findViewById(R.id.facebook).performClick();
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/examplestore/", facebook.getDataString());
        home.findViewById(R.id.instagram).performClick();
        assertEquals("https://www.instagram.com/example_store/", shadowOf(main).getNextStartedActivity().getDataString());

        home.findViewById(R.id.regret).performClick();
        assertEquals(STORE + "/institucional/retracto?app=1", shadowOf(webView(main, "REGRET")).getLastLoadedUrl());
    }
}
