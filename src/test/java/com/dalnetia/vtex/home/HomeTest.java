package com.dalnetia.vtex.home;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.slider.library.SliderLayout;
import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Banner;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import app.api.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home page, a whole home collection and opening a banner. */
public class HomeTest extends AppTestCase {

    @After
    public void restoreData() {
        StandInData.restore();
    }

    static Fragment shown(Main main) {
        // Returns null until a fragment has been placed in fragmentContent.
        return main.getFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Waits until the fragment with the tag shows its view. */
    static View waitFor(Main main, String tag) {
        // shown() is called again on every check, because the fragment in the container can be
        // replaced while the test waits.
        waitUntil(() -> shown(main) != null && tag.equals(shown(main).getTag()) && shown(main).getView() != null, 10000);
        return shown(main).getView();
    }

    static int pages(View home, int sliderId) {
        // Counts the slider's pages by the children of its pager indicator, one per page.
        return ((SliderLayout) home.findViewById(sliderId)).getPagerIndicator().getChildCount();
    }

    /** The home page once its four collections and its main slider have loaded. */
    static View home(Main main) {
        View home = waitFor(main, "HOME");
        // "Tecnología en cuotas" is the fourth collection title, so its text together with at
        // least one main slider page marks the page as loaded.
        waitUntil(() -> texts(home).contains("Tecnología en cuotas") && pages(home, R.id.mainSlider) > 0, 10000);
        idle(500);
        return home;
    }

    /** The product card that shows the given name on the home page. */
    static View card(View home, String name) {
        // Searches the four collection lists in this order and returns the first card whose texts
        // contain the name.
        for (int id : new int[]{R.id.deals, R.id.bestSelling, R.id.ourBrands, R.id.extraCollection}) {
            ViewGroup list = home.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no card " + name);
    }

    static Banner banner(String link) {
        // A one-banner JSON array parsed by Banner.parseBanners; only the link changes between
        // calls, and the tracking id is always utm_campaign=banner-b3.
        return Banner.parseBanners("[{\"src\":\"https://www.examplestore.example/arquivos/banner-sur-1200-400.png\","
                + "\"link\":\"" + link + "\",\"trackingId\":\"utm_campaign=banner-b3\"}]").get(0);
    }

    /** Main as the app starts it at Sur with a start-up banner that links to a product. */
    private static Main withStartUpBanner() {
        saveStore("Sur");
        // Takes the intent that the app's entry activity starts and adds the banner as Gson JSON
        // under the pb extra before Main is built.
        Intent intent = nextStarted(launch().get());
        intent.putExtra("pb", new Gson().toJson(banner("https://sur.examplestore.example/leche-entera-la-vaquita/p")));
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    @Test
    public void homeShowsBannersCollectionsAndFooter() {
        View home = home(launchMain("Norte").get());
        List<String> texts = texts(home);
        // The main slider has two pages and the footer slider has one.
        assertEquals(2, pages(home, R.id.mainSlider));
        assertEquals(1, pages(home, R.id.footerSlider));
        assertFalse(requests("/api/1/banner?onlyCurrentActive=true&section=1&platform=app-norte").isEmpty());
        // Comparing indexOf positions checks that the four collection titles appear in this order
        // among the collected texts.
        assertTrue(texts.indexOf("Ofertas") < texts.indexOf("Más vendidos"));
        assertTrue(texts.indexOf("Más vendidos") < texts.indexOf("Nuestras marcas"));
        assertTrue(texts.indexOf("Nuestras marcas") < texts.indexOf("Tecnología en cuotas"));
        assertEquals("$\u00a01.500", texts.get(texts.indexOf("Agua sin Gas Brisa") + 2));
        assertEquals(View.VISIBLE, card(home, "Parlante Bluetooth Sonora").findViewById(R.id.product_item_promotion_layout).getVisibility());
        assertEquals(View.GONE, card(home, "Leche Entera La Vaquita").findViewById(R.id.product_item_promotion_layout).getVisibility());
        assertTrue(texts.containsAll(List.of("Facebook", "Instagram", "© Example Store Norte")));
        assertFalse(texts.contains(context().getString(R.string.social_regret)));
    }

    @Test
    public void pullToRefreshReloadsTheCollectionsAndStops() throws Exception {
        View home = home(launchMain("Norte").get());
        SwipeRefreshLayout swipe = home.findViewById(R.id.home_swipe_refresh_layout);
        int searches = requests("/products/search/137?").size();
        // The refresh listener is private, so it is read through reflection and called the way a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        // Refreshing is set to true first, so the assertion below proves that the app turned it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(3000);

        // More searches for cluster 137 than before the refresh means the collections were loaded
        // again.
        assertTrue(requests("/products/search/137?").size() > searches);
        assertTrue(texts(home).contains("Agua sin Gas Brisa"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void collectionHeaderOpensTheWholeCollection() {
        Main main = launchMain("Norte").get();
        home(main).findViewById(R.id.dealsHeader).performClick();

        View search = waitFor(main, "SEARCH");
        waitUntil(() -> texts(search).contains("Agua sin Gas Brisa"), 10000);
        assertEquals("Ofertas", ((TextView) search.findViewById(R.id.pageTitle)).getText().toString());
    }

    @Test
    public void sliderBannerOpensItsSearchAndKeepsItsTrackingId() {
        configure("debugLogging", true);
        Main main = launchMain("Norte").get();
        SliderLayout slider = home(main).findViewById(R.id.mainSlider);
        int searches = requests("/products/search/137?map=productClusterIds").size();

        slider.getCurrentSlider().getView().performClick();

        View search = waitFor(main, "SEARCH");
        waitUntil(() -> texts(search).contains("Agua sin Gas Brisa"), 10000);
        assertTrue(requests("/products/search/137?map=productClusterIds").size() > searches);
        // The saved tracking id is the banner's own, with utm_source=app placed in front.
        assertEquals("utm_source=app&utm_campaign=banner-b1", AppPreferences.getBannerTrackingId(context()));
    }

    @Test
    public void startUpBannerWithProductLinkOpensTheProductOverHome() {
        configure("wishlistEnabled", true);
        Main main = withStartUpBanner();

        waitFor(main, "PROMOTION_BANNER").findViewById(R.id.promotion_banner_fragment_image).performClick();

        View product = waitFor(main, "PRODUCT");
        waitUntil(() -> texts(product).contains("Leche Entera La Vaquita"), 10000);
    }

    @Test
    public void closingTheStartUpBannerShowsHomeOnly() {
        configure("wishlistEnabled", true);
        Main main = withStartUpBanner();

        waitFor(main, "PROMOTION_BANNER").findViewById(R.id.promotion_banner_fragment_close).performClick();

        home(main);
        idle(1000);
        assertEquals("HOME", shown(main).getTag());
        // Closing the banner must never request its product page.
        assertTrue(requests("leche-entera-la-vaquita/p").isEmpty());
    }

    @Test
    public void bannerLinksOpenTheirMappedPathOrNothing() {
        Main main = launchMain("Norte").get();
        home(main);

        // A banner with an empty link opens nothing, and home stays shown.
        main.onBannerClick(banner(""));
        idle(1000);
        assertEquals("HOME", shown(main).getTag());

        // The request goes to /products/search/Bebidas/Vinos, without the /es segment of the link,
        // with the comma encoded as %2C.
        main.onBannerClick(banner("https://www.examplestore.example/es/Bebidas/Vinos?map=c,c"));
        waitFor(main, "SEARCH");
        waitUntil(() -> !requests("/products/search/Bebidas/Vinos?map=c%2Cc").isEmpty(), 10000);
    }

    @Test
    public void anEmptyCollectionsFileIsNotAskedForOverAndOver() {
        // Removes the home entry from every cluster, so the collections file yields no
        // collections.
        StandInData.edit(data -> data.getAsJsonObject("clusters").entrySet()
                .forEach(cluster -> cluster.getValue().getAsJsonObject().remove("home")));
        waitFor(launchMain("Norte").get(), "HOME");
        waitUntil(() -> !requests("/files/home_collections.json").isEmpty(), 10000);
        idle(2000);
        // The count is taken after the page settles; the next two seconds must add no request, so
        // an empty file is not fetched again and again.
        int asked = requests("/files/home_collections.json").size();

        idle(2000);

        assertEquals(asked, requests("/files/home_collections.json").size());
    }

    @Test
    public void failedCollectionsFileStopsTheSpinners() {
        // Points the first store's homeCollectionsUrl at a missing file, so fetching the
        // collections fails.
        StandInData.edit(data -> data.getAsJsonArray("stores").get(0).getAsJsonObject()
                .addProperty("homeCollectionsUrl", "https://www.sampleshop.example/files/missing.json"));
        View home = waitFor(launchMain("Norte").get(), "HOME");
        waitUntil(() -> !requests("/files/missing.json").isEmpty() && pages(home, R.id.mainSlider) > 0, 10000);
        idle(1000);

        // All four collection spinners must be hidden after the failure, the footer must still
        // show, and no collection title may appear.
        for (int progress : new int[]{R.id.dealsProgress, R.id.bestSellingProgress, R.id.ourBrandsProgress, R.id.extraCollectionProgress}) {
            assertEquals(View.GONE, home.findViewById(progress).getVisibility());
        }
        assertTrue(texts(home).contains("© Example Store Norte"));
        assertFalse(texts(home).contains("Ofertas"));
    }
}
