package com.dalnetia.vtex;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalnetia.vtex.fragments.CategoryFragment;
import com.dalnetia.vtex.fragments.EmptyFragment;
import com.mercaldas.android.vtex.R;

import app.store.StoreConfig;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, the first screen and moving around the shell. */
public class ShellTest extends AppTestCase {

    /** A new guest with no saved store is asked to pick one, after the caches warm up. */
    @Test
    public void launchAsksNewGuestForStore() {
        configure("setGuest", true);
        SalesChannels launcher = launch().get();
        // The search request to /dataentities/IC/search is taken as the sign that the caches have
        // warmed, with 10000 passed as the wait limit.
        waitUntil(() -> StandInServer.received().stream().anyMatch(r -> r.contains("/dataentities/IC/search")), 10000);
        idle(1000);

        // No next activity and a launcher that is not finishing together show the launcher stayed
        // on screen to ask for a store instead of forwarding to Main.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        assertTrue(texts(launcher.getWindow().getDecorView()).contains(launcher.getString(R.string.choose_store)));
        assertTrue(StandInServer.received().stream().anyMatch(r -> r.contains("promotions.json")));
    }

    /** A guest with a saved store goes on to Main, which gets the launch extras. */
    @Test
    public void launchHandsExtrasToMain() {
        configure("setGuest", true);
        saveStore("Sur");
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        launch.putExtra("campaign", "navidad");
        // Built directly instead of through launch() so that the custom intent carrying the
        // campaign extra is the one delivered.
        SalesChannels launcher = org.robolectric.Robolectric.buildActivity(SalesChannels.class, launch).setup().get();

        Intent main = nextStarted(launcher);

        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("navidad", main.getStringExtra("campaign"));
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(main.getBooleanExtra("ulv", true));
        assertTrue(launcher.isFinishing());
    }

    /** Main opens on home, with the saved store's collections and copyright. */
    @Test
    public void mainOpensOnHome() {
        Main main = launchMain("Sur").get();

        // The shell shows each screen in this container, and the fragment's tag tells which screen
        // it is.
        Fragment content = main.getFragmentManager().findFragmentById(R.id.fragmentContent);
        assertTrue(content instanceof EmptyFragment);
        assertEquals("HOME", content.getTag());
        assertTrue(texts(main.getWindow().getDecorView()).contains("© Example Store Sur"));
    }

    /** Where the config locks ordering, a signed-out user starts on sign-in instead. */
    @Test
    public void orderLockedStartsOnSignIn() {
        saveStore("Norte");
        Intent intent = nextStarted(launch().get());
        // The intent is taken from the launcher before orderLocked is set, so the setting takes
        // effect only for Main's own start.
        configure("orderLocked", true);
        Main main = org.robolectric.Robolectric.buildActivity(Main.class, intent).setup().get();
        idle(1500);

        assertEquals("SIGN_IN", main.getFragmentManager().findFragmentById(R.id.fragmentContent).getTag());
    }

    /** A drawer item opens its screen; Back is spent on the open drawer before it pops to home. */
    @Test
    public void drawerItemAndBack() {
        Main main = launchMain("Norte").get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        clickDrawerItem(main, main.getString(R.string.drawerMenuItemCategories));
        idle(1500);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof CategoryFragment);

        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        idle(500);
        // Still on categories, because the first Back was spent closing the open drawer.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof CategoryFragment);

        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        idle(1000);
        // With the drawer closed, Back pops the back stack to home.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof EmptyFragment);
    }

    /** The toolbar logo goes home from another screen. */
    @Test
    public void logoGoesHome() {
        Main main = launchMain("Norte").get();
        // Navigating directly rather than through the drawer isolates the logo click.
        main.onNavigateTo("CATEGORIES", CategoryFragment.class);
        idle(1500);

        main.findViewById(R.id.toolbarLogo).performClick();
        idle(2000);

        assertEquals("HOME", main.getFragmentManager().findFragmentById(R.id.fragmentContent).getTag());
    }

    /** The app survives being recreated, with its config restored from the saved state. */
    @Test
    public void survivesRecreation() {
        ActivityController<Main> controller = launchMain("Norte");
        // Changed after launch, so reading 1 after recreation shows the value came back from saved
        // state.
        configure("setColumnCount", 1);

        controller.recreate();
        idle(2000);

        assertEquals(1, StoreConfig.getComponent().getColumnCount());
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof EmptyFragment);
    }

    /**
     * Rows are built through the adapter's getView with a null convertView rather than read from
     * the list's children, so rows that are not laid out are found too. performItemClick with the
     * adapter's id fires the item listener as a tap would.
     */
    private static void clickDrawerItem(Main main, String title) {
        ListView list = findList(main.findViewById(R.id.customNavigationView));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textViewName)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test with the missing title when no row matches.
        throw new AssertionError("no drawer item " + title);
    }

    /**
     * Depth-first search that checks the view itself, then children in order, and returns the
     * first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
