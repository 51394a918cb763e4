package com.dalnetia.vtex.entry;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.SalesChannels;
import com.dalnetia.vtex.activities.DeepLinkActivity;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links and push notifications: a store link goes, as Android resolves it, to the
 * activity that the manifest's filter names, which hands Main the link; a notification's payload
 * comes on the launch intent or a new one.
 */
public class DeepLinksTest extends AppTestCase {

    /**
     * Base of every store link in these tests; the appended path picks the route, such as "/p" for
     * a product, "/busca" for a search, "/coleccion" or "/categoria".
     */
    private static final String STORE = "https://www.examplestore.example";

    @Test
    public void productLinkOpensTheProductAndSendsItsCampaign() {
        ActivityController<Main> main = launchMain("Norte");

        // The utm_campaign and utm_source values must come out as &cn and &cs in the analytics hit
        // checked below, so navidad becomes &cn=navidad and mail becomes &cs=mail.
        main.newIntent(follow(STORE + "/aceite-de-girasol-sol-de-oro/p?utm_campaign=navidad&utm_source=mail"));
        idle(2000);

        assertEquals("PRODUCT", screen(main.get()));
        waitUntil(() -> contentTexts(main.get()).contains("Aceite de Girasol Sol de Oro"), 5000);
        // Only log messages containing "&cn=" are kept, so exactly one campaign hit may be logged,
        // holding these three parameters in this order.
        assertEquals(List.of("{&cn=navidad, &cs=mail, &t=screenview}"), campaignHits());
    }

    @Test
    public void searchCollectionAndCategoryLinksOpenTheirResults() {
        ActivityController<Main> main = launchMain("Norte");

        // The link's ft value must reach the catalog search request unchanged as its ft filter.
        main.newIntent(follow(STORE + "/busca?ft=leche"));
        idle(2000);
        assertEquals("SEARCH", screen(main.get()));
        waitUntil(() -> received("/api/catalog_system/pub/products/search/?ft=leche&"), 5000);
        waitUntil(() -> contentTexts(main.get()).contains("Leche Entera La Vaquita"), 5000);

        // Collection 137 becomes a productClusterIds search, and its name segment becomes the page
        // title and the breadcrumb checked below.
        main.newIntent(follow(STORE + "/coleccion/137/Ofertas"));
        idle(2000);
        waitUntil(() -> received("/api/catalog_system/pub/products/search/137?map=productClusterIds&"), 5000);
        waitUntil(() -> contentTexts(main.get()).containsAll(List.of("Ofertas", "Inicio / OFERTAS")), 5000);

        // Category id 20 is turned into its path in the category tree, Lacteos-y-Huevos/Leches,
        // and queried with map=c,c, where the comma is URL-encoded as %2C.
        main.newIntent(follow(STORE + "/categoria/20"));
        idle(2000);
        waitUntil(() -> received("/api/catalog_system/pub/products/search/Lacteos-y-Huevos/Leches?map=c%2Cc&"), 5000);
        waitUntil(() -> contentTexts(main.get()).containsAll(List.of("Leches", "Inicio / LÁCTEOS Y HUEVOS / LECHES")), 5000);
        // None of the three links carries utm parameters, so no campaign hit may appear in the
        // whole test's log.
        assertEquals(List.of(), campaignHits());
    }

    /** A link that opens a fresh Main waits for the category tree from the network; the message still shows. */
    @Test
    public void unknownCategoryOnAFreshStartShowsItsMessage() {
        saveStore("Norte");

        // Here the link intent creates Main itself through setup(), so routing runs during the
        // activity's first creation rather than in newIntent.
        Main main = Robolectric.buildActivity(Main.class, follow(STORE + "/categoria/999")).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        // Id 999 matches no category, so the latest toast must be the not-found message.
        assertEquals(main.getString(R.string.deep_link_category_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** A store link the manifest lets in but no route knows is dropped. */
    @Test
    public void linkWithoutARouteStartsNothing() {
        // This link has no name segment after the collection id, unlike "/coleccion/137/Ofertas"
        // above, which does route.
        Activity link = open(STORE + "/coleccion/137");

        // The handler must finish itself, and the shadow must report no started activity.
        assertTrue(link.isFinishing());
        assertNull(shadowOf(link).getNextStartedActivity());
    }

    @Test
    public void notificationOnLaunchOpensItsProduct() {
        saveStore("Sur");
        // Starts from the package's launcher intent, so the payload passes through SalesChannels
        // before it reaches Main.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        launch.putExtra("NotificationMessage", "{\"type\":1,\"id\":\"105\"}");

        // Robolectric does not launch started activities by itself, so the intent that
        // SalesChannels started is used to build Main by hand.
        Intent toMain = nextStarted(Robolectric.buildActivity(SalesChannels.class, launch).setup().get());
        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        idle(3000);

        assertEquals("PRODUCT", screen(main));
        // Type 1 with id 105 becomes a productId filter on the Sur host, and the request must
        // carry sc=2.
        waitUntil(() -> received("sur.examplestore.example/api/catalog_system/pub/products/search/?sc=2&fq=productId%3A105"), 5000);
        waitUntil(() -> contentTexts(main).contains("Aceite de Girasol Sol de Oro"), 5000);
    }

    /** Type 2 opens a collection with its title, or a category search without one; a bad payload changes nothing. */
    @Test
    public void searchNotificationsOpenTheirResults() {
        ActivityController<Main> main = launchMain("Norte");

        // The payload's query is appended to the search path, and its title becomes the page
        // title.
        main.newIntent(notification("{\"type\":2,\"query\":\"/137?map=productClusterIds\",\"title\":\"Ofertas\"}"));
        idle(2000);
        assertEquals("SEARCH", screen(main.get()));
        waitUntil(() -> contentTexts(main.get()).containsAll(List.of("Ofertas", "Agua sin Gas Brisa")), 5000);

        // Without a title the query is sent as a category search, with the comma encoded as %2C.
        main.newIntent(notification("{\"type\":2,\"query\":\"/Bebidas/Vinos?map=c,c\"}"));
        idle(2000);
        waitUntil(() -> received("/api/catalog_system/pub/products/search/Bebidas/Vinos?map=c%2Cc&"), 5000);
        waitUntil(() -> contentTexts(main.get()).contains("Vino Tinto Malbec Valle Alto"), 5000);
        // The back-stack depth is recorded so the next payload, which has no query, can be shown
        // to push no screen.
        int screens = main.get().getFragmentManager().getBackStackEntryCount();

        main.newIntent(notification("{\"type\":2,\"title\":\"Sin consulta\"}"));
        idle(1000);
        assertEquals(screens, main.get().getFragmentManager().getBackStackEntryCount());
        assertTrue(contentTexts(main.get()).contains("Vino Tinto Malbec Valle Alto"));
    }

    private static Intent notification(String payload) {
        // These intents target Main directly and skip the launcher path that
        // notificationOnLaunchOpensItsProduct uses.
        return new Intent(context(), Main.class).putExtra("NotificationMessage", payload);
    }

    /** The intent that the link's handler, as the manifest names it, starts. */
    private static Intent follow(String link) {
        // Fails the test when the handler started nothing or started something other than Main, so
        // callers always get an intent that is ready to use.
        Intent started = nextStarted(open(link));
        assertNotNull("nothing started for " + link, started);
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static Activity open(String link) {
        // The BROWSABLE category limits the match to activities whose filters accept links opened
        // from a browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = context().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity for " + link, handler);
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);
        // setup() runs the handler's lifecycle with the view intent, which is where it decides
        // what to start.
        return Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
    }

    private static List<String> campaignHits() {
        // Messages logged under the GAv4 tag, in log order, keeping only those that hold a
        // campaign name parameter.
        return ShadowLog.getLogsForTag("GAv4").stream().map(item -> item.msg)
                .filter(msg -> msg.contains("&cn=")).collect(Collectors.toList());
    }

    private static boolean received(String part) {
        // A substring match over each recorded request line, so the part may fall anywhere in the
        // host, path or query.
        return StandInServer.received().stream().anyMatch(line -> line.contains(part));
    }
}
