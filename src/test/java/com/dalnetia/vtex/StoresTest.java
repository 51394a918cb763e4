/*
 * Drives the store-selection screens and Main under Robolectric as a guest and checks what each
 * step saves and requests. It checks picking from the list or by postal code, refused inputs,
 * location-driven home and overlay decisions, the permission and GPS dialogs, and the stores map.
 * Most tests follow one order: set flags with configure, launch, wait for asynchronous loading
 * with waitUntil, act through tap or search, then assert on views, the restored Store, the Cart
 * singleton and the request lines StandInServer.received() logged. Private helpers build
 * locations, markers and view lookups, and read private fragment state by reflection.
 */
package com.dalnetia.vtex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalnetia.vtex.fragments.StoresFragment;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Store;
import com.google.android.gms.maps.model.Marker;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stores, sales channels, location and express mode. */
public class StoresTest extends AppTestCase {

    @Test
    public void newGuestPicksStoreFromListAtLaunch() {
        configure("setGuest", true);
        SalesChannels activity = launch().get();
        Spinner stores = activity.findViewById(R.id.storesSpinner);
        // The spinner fills asynchronously from the stores request, so items are read only after
        // it reports a count.
        waitUntil(() -> stores.getCount() > 0, 10000);
        assertEquals(List.of("Norte", "Sur"), items(stores));

        // Index 1 is "Sur" in the list asserted just above; the sales channel expected afterwards
        // for it is "2".
        stores.setSelection(1);
        tap(activity.findViewById(R.id.selectStore));

        // Robolectric does not start the next activity, so the test reads the Intent that
        // SalesChannels asked for.
        Intent main = nextStarted(activity);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("ulv", false));
        assertEquals("Sur", Store.restore(context()).getName());
        assertEquals("2", Cart.getInstance().getStore().getSalesChannel());
    }

    @Test
    public void guestChangesStoreFromDrawerByPostalCode() {
        configure("setGuest", true);
        Main main = launchMain("Norte").get();
        openDrawer(main);
        tap(main.findViewById(R.id.nav_view_header_change_store_button));
        View overlay = main.findViewById(R.id.salesChannelOverlay);
        // The overlay appears only after the header button's handler runs, so the test waits for
        // it to be shown.
        waitUntil(overlay::isShown, 2000);

        tap(overlay.findViewById(R.id.showStoreSelector));
        EditText postalCode = overlay.findViewById(R.id.postalCode);
        assertTrue(postalCode.isShown());
        postalCode.setText("111611");
        // Firing IME_ACTION_DONE on the field is what submits the code, the same path the
        // keyboard's done key takes.
        postalCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> !overlay.isShown(), 10000);

        // The new store name has to reach the toolbar, the drawer header and the persisted Store,
        // not only one of them.
        assertEquals("Sur", ((TextView) main.findViewById(R.id.toolbarStoreName)).getText().toString());
        assertEquals("Sur", ((TextView) main.findViewById(R.id.customNavigationView).findViewById(R.id.storeName)).getText().toString());
        assertEquals("Sur", Store.restore(context()).getName());
        assertEquals("2", Cart.getInstance().getStore().getSalesChannel());
        // Catalogue reloading is asynchronous; the expected search URL carries sc=2, the sales
        // channel of the new store.
        waitUntil(() -> StandInServer.received().stream().anyMatch(r -> r.contains("/products/search/") && r.contains("sc=2")), 10000);
        assertTrue(StandInServer.received().contains("POST shop.vtexcommercestable.example/api/sessions {\"country\":\"COL\",\"postalCode\":\"111611\"}"));
    }

    @Test
    public void pickerRefusesNoChoiceAndEmptyLongOrUnknownPostalCodes() {
        configure("setGuest", true);
        SalesChannels activity = launch().get();
        ViewSwitcher switcher = activity.findViewById(R.id.switcher);
        Spinner stores = activity.findViewById(R.id.storesSpinner);
        waitUntil(() -> stores.getCount() > 0, 10000);
        // Nothing is selected yet, so tapping selectStore must leave no store saved.
        assertEquals(AdapterView.INVALID_POSITION, stores.getSelectedItemPosition());
        tap(activity.findViewById(R.id.selectStore));
        assertFalse(Store.hasStore(activity));

        tap(activity.findViewById(R.id.showStoreSelector));
        EditText postalCode = activity.findViewById(R.id.postalCode);
        assertTrue(postalCode.isShown());

        search(postalCode, "");
        assertEquals(activity.getString(R.string.emptyPostalCode), String.valueOf(postalCode.getError()));
        // Nine digits give the invalid-code error with no server lookup involved.
        search(postalCode, "123456789");
        assertEquals(activity.getString(R.string.invalidPostalCode), String.valueOf(postalCode.getError()));
        // The previous error is cleared first; otherwise the error already set by the nine-digit
        // search would satisfy the wait below before the server answers for 999999.
        postalCode.setError(null);
        search(postalCode, "999999");
        waitUntil(() -> postalCode.getError() != null, 10000);
        assertEquals(activity.getString(R.string.invalidPostalCode), String.valueOf(postalCode.getError()));
        // None of the refused attempts may start Main.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back goes to switcher child 1 and keeps the activity alive instead of closing it.
        activity.onBackPressed();
        assertEquals(1, switcher.getDisplayedChild());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stickyHeaderSendsGuestInsideStoreAreaHome() {
        configure("setGuest", true);
        configure("stickyHeader", true);
        Main main = launchMain("Norte").get();
        // With stickyHeader on, Main asks for both location permissions under request code 3 right
        // at launch.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(List.of(LOCATION), List.of(request.requestedPermissions));
        // No fragment is shown until a location decides where the guest goes.
        assertNull(content(main));

        main.onLocationReceived(location(4.70, -74.05));
        waitUntil(() -> content(main) != null, 5000);
        assertEquals("HOME", content(main).getTag());
        assertFalse(main.findViewById(R.id.salesChannelOverlay).isShown());
    }

    @Test
    public void stickyHeaderGoesHomeWithoutFixAndOffersSelectorOutsideStoreArea() {
        configure("setGuest", true);
        configure("stickyHeader", true);
        Main main = launchMain("Norte").get();
        shadowOf(main.getApplication()).grantPermissions(LOCATION);
        // Granting without a location fix still lets Main show HOME.
        main.onRequestPermissionsResult(3, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> content(main) != null, 5000);
        assertEquals("HOME", content(main).getTag());
        assertFalse(main.findViewById(R.id.salesChannelOverlay).isShown());

        // A later fix at these coordinates makes Main show the sales-channel overlay instead of
        // staying quiet.
        main.onLocationReceived(location(4.57, -74.14));
        waitUntil(() -> main.findViewById(R.id.salesChannelOverlay).isShown(), 2000);
    }

    @Test
    public void locationPermissionRationaleThenGpsDialog() {
        configure("setGuest", true);
        configure("stickyHeader", true);
        SalesChannels activity = launch().get();
        // The permission request is made after launch, so the test waits for it before answering.
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 10000);

        // Robolectric reports rationale as wanted for fine location, which makes a denial show the
        // rationale dialog rather than give up.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        activity.onRequestPermissionsResult(3, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(texts(rationale.getWindow().getDecorView()).contains(activity.getString(R.string.location_permission_dialog_title)));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        tap(rationale.findViewById(R.id.permissions_rationale_dialog_confirm));
        // Confirming the rationale must issue a new permission request, so the last request must
        // be a different object.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // GPS is switched off so that a granted permission leads to the GPS dialog instead of a
        // location lookup.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(3, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog gps = ShadowDialog.getLatestDialog();
        assertTrue(texts(gps.getWindow().getDecorView()).contains(activity.getString(R.string.gps_dialog_title)));
        tap(gps.findViewById(R.id.permissions_rationale_dialog_confirm));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for a result with the same request code 3 used for the
        // permission request.
        assertEquals(3, settings.requestCode);

        // Cancelling the settings screen must stop the progress bar and fall back to the manual
        // store list.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle(500);
        assertFalse(activity.findViewById(R.id.activity_sales_channels_progress_bar).isShown());
        assertTrue(activity.findViewById(R.id.storesSpinner).isShown());
    }

    @Test
    public void storesMapLoadsStoresAndFillsInfoPanel() throws Exception {
        Main main = launchMain("Norte").get();
        openDrawer(main);
        ListView drawer = main.findViewById(R.id.drawer_list);
        View item = find(drawer, main.getString(R.string.drawerMenuItemStores));
        int position = drawer.getPositionForView(item);
        // getChildAt takes an index among the visible rows, so the adapter position is shifted by
        // the first visible position.
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, position);
        waitUntil(() -> content(main) instanceof StoresFragment, 5000);
        StoresFragment fragment = (StoresFragment) content(main);
        // stores is read from a static field by reflection, since StoresFragment exposes no getter
        // for it.
        Field storesField = StoresFragment.class.getDeclaredField("stores");
        storesField.setAccessible(true);
        // The stores come from mapStores.json asynchronously; the list must be non-null and
        // non-empty before it is read.
        waitUntil(() -> stores(storesField) != null && !stores(storesField).isEmpty(), 10000);
        assertTrue(StandInServer.received().contains("GET www.examplestore.example/files/mapStores.json"));
        idle(1000);
        List<String> names = new ArrayList<>();
        Store sur = null;
        for (Store store : stores(storesField)) {
            names.add(store.getName());
            // Keeps the last store named "Sur" for the marker below.
            sur = store.getName().equals("Sur") ? store : sur;
        }
        assertEquals(List.of("Norte", "Sur", "Centro"), names);

        // Tapping a real map marker is not possible under Robolectric, so a marker is mapped to
        // Sur by hand and the private handler that a marker click would reach is invoked.
        Marker marker = marker();
        Field markers = StoresFragment.class.getDeclaredField("markerStores");
        markers.setAccessible(true);
        ((Map<Marker, Store>) markers.get(fragment)).put(marker, sur);
        Method showStoreInfo = StoresFragment.class.getDeclaredMethod("showStoreInfo", Marker.class);
        showStoreInfo.setAccessible(true);
        showStoreInfo.invoke(fragment, marker);
        View panel = fragment.getView().findViewById(R.id.storeInfo);
        waitUntil(panel::isShown, 2000);
        // The panel lists name, address, phone and opening hours, in that order.
        assertEquals(List.of("Sur", "Autopista Sur # 60-10", "6015550102", "Lunes a domingo 7:00 a 21:00"), texts(panel));
    }

    @Test
    public void aStoreWithoutCoordinatesIsSavedAndSelected() {
        // The JSON has only SC, id and name: no coordinates.
        Store store = Store.parseStoresResponse("{\"stores\":[{\"SC\":\"9\",\"id\":\"x\",\"name\":\"Sin mapa\"}]}").get(0);

        Store.save(store, context());

        // assertSame expects restore to hand back the very instance that was saved, not a
        // re-parsed copy.
        assertSame(store, Store.restore(context()));
    }

    @Test
    public void anExpressStoreWithoutChildrenServesItself() {
        Store store = Store.parseStoresResponse("{\"stores\":[{\"SC\":\"9\",\"id\":\"e\",\"name\":\"E\",\"ExpressModeEnabled\":true}]}").get(0);

        // With ExpressModeEnabled and no child stores, getExpressStore falls back to the store
        // itself.
        assertSame(store, store.getExpressStore());
    }

    private static Location location(double latitude, double longitude) {
        // Any provider name will do; only latitude and longitude are read by the tests.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Fine before coarse: the order the assertions on requested permissions expect and the order
     * used when granting.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * field.get(null) reads a static field. The checked exception is wrapped in AssertionError so
     * the helper can be called inside waitUntil lambdas.
     */
    private static List<Store> stores(Field field) {
        try {
            return (List<Store>) field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A map marker as the map hands one to its click listener: equal only to itself. */
    private static Marker marker() throws Exception {
        // Marker's first declared constructor takes a delegate object; its first parameter type is
        // used as the interface for a dynamic proxy, and Proxy only accepts interfaces.
        Constructor<?> constructor = Marker.class.getDeclaredConstructors()[0];
        Class<?> delegate = constructor.getParameterTypes()[0];
        // Every int-returning call answers the proxy's identity hash and every boolean-returning
        // call answers whether the first argument is the proxy itself; all other calls return
        // null. This gives Marker the hashCode and equals a HashMap key needs.
        Object handle = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) ->
                method.getReturnType() == int.class ? System.identityHashCode(proxy)
                        : method.getReturnType() == boolean.class ? args != null && args[0] == proxy : null);
        return (Marker) constructor.newInstance(handle);
    }

    /**
     * Depth-first, parent before children: returns the first TextView whose text matches exactly,
     * or null when none does.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void openDrawer(Main main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle(100);
    }

    private static void tap(View view) {
        // Tapping a hidden view fails the test rather than clicking something the user could not
        // reach.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static void search(EditText postalCode, String text) {
        postalCode.setText(text);
        postalCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // String.valueOf turns each adapter item, null included, into the text compared
            // against the expected names.
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items;
    }
}
