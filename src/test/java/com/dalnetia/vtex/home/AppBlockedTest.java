package com.dalnetia.vtex.home;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.fragments.AppBlockedFragment;
import com.dalnetia.vtex.fragments.StoreWebFragment;
import com.mercaldas.android.vtex.R;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Method;

import static com.dalnetia.vtex.home.HomeTest.home;
import static com.dalnetia.vtex.home.HomeTest.shown;
import static com.dalnetia.vtex.home.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The remote app-blocked switch in secure mode. */
public class AppBlockedTest extends AppTestCase {

    @After
    public void restoreData() {
        // Restores the default data, so an edit made by one test does not reach the next.
        StandInData.restore();
    }

    @Test
    public void blockedAppLocksEverythingUntilTheFileSaysUnblocked() throws Exception {
        // Sets isBlocked on the Android entry of the appBlocker data.
        StandInData.edit(data -> StandInData.androidBlocker(data).addProperty("isBlocked", true));
        configure("secure", true);
        Main main = launchMain("Norte").get();

        View blocked = waitFor(main, "APP_BLOCKED");
        idle(500);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The blocked screen locks the drawer closed and hides the app bar.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(View.GONE, main.findViewById(R.id.app_bar_layout).getVisibility());
        // A request to navigate elsewhere is refused, and APP_BLOCKED stays shown.
        main.onNavigateTo("TERMS", StoreWebFragment.class);
        idle(500);
        assertEquals("APP_BLOCKED", shown(main).getTag());
        // Tapping the blocked screen opens the app's store listing.
        blocked.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.mercaldas.android.vtex",
                shadowOf(main).getNextStartedActivity().getDataString());

        StandInData.restore();
        Method poll = AppBlockedFragment.class.getDeclaredMethod("checkAvailability");
        poll.setAccessible(true);
        // With the data restored, the fragment's private checkAvailability is called through
        // reflection, so it re-reads the data now.
        poll.invoke(shown(main));

        home(main);
        // Once the home page has loaded, the drawer is unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void onlyTheAndroidEntryOfTheFileCounts() {
        // Blocks the entry at index 0 of appBlocker, which is not the Android entry, so the home
        // page must still show.
        StandInData.edit(data -> data.getAsJsonArray("appBlocker").get(0).getAsJsonObject().addProperty("isBlocked", true));
        configure("secure", true);
        Main main = launchMain("Norte").get();

        home(main);
        assertEquals("HOME", shown(main).getTag());
    }
}
