/*
 * Tests the notification permission flow when Main launches, and the in-app update prompt that
 * also holds back checkout. The PlayUpdates shadow replaces AppUpdateManagerFactory.create. While
 * the static answer holds a FakeAppUpdateManager, every create call returns that same fake, so a
 * test can change update availability after launch. While answer is null, the library's real
 * factory runs. Tests set answer through updateAvailable before launching Main; answer is static
 * and is shared by every create call. Dialog assertions look only at dialogs that ShadowDialog
 * recorded and that are still showing.
 */
package com.dalnetia.vtex.entry;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.activities.Checkout;
import com.dalnetia.vtex.views.NotificationPermissionDialog;
import com.dalnetia.vtex.views.UpdateDialog;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.stream.Collectors;

import app.api.AppPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Allowing notifications and the update and Play-services checks. Play's update service
 * is missing here: where a test sets {@link PlayUpdates#answer}, Play's own test double answers
 * for it; otherwise the library runs as on a device without the Play Store.
 */
@Config(shadows = NotificationsAndUpdateTest.PlayUpdates.class, instrumentedPackages = "com.google.android.play.core.appupdate")
public class NotificationsAndUpdateTest extends AppTestCase {

    /**
     * Applied through the class-level Config; instrumentedPackages makes Robolectric instrument
     * the appupdate package so this shadow can take effect there.
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayUpdates {
        /**
         * Set by updateAvailable and cleared by failedUpdateCheckLetsCheckoutOpen; when null, the
         * call falls through to the real factory.
         */
        static FakeAppUpdateManager answer;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Shadow.directlyOn calls the original, unshadowed static method, so the real manager
            // is built without re-entering this shadow.
            return answer != null ? answer
                    : Shadow.directlyOn(AppUpdateManagerFactory.class, "create", ClassParameter.from(Context.class, context));
        }
    }

    @Test
    public void firstLaunchAsksToAllowNotifications() {
        // Turns notifications off in the NotificationManager shadow, so Main finds them disabled
        // at launch.
        notificationsOff();

        Main main = launchMain("Norte").get();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // With no rationale wanted, the system prompt comes at once, no explanation dialog shows,
        // and the rationale flag stays unset.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(dialogs(NotificationPermissionDialog.class).isEmpty());
        assertFalse(AppPreferences.isNotificationsRationaleShown(main));
    }

    @Test
    public void afterADenialTheExplanationComesFirstAndAcceptingAsksAgain() {
        notificationsOff();
        // Makes shouldShowRequestPermissionRationale return true, the state Android reports after
        // the user has denied the permission once.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);

        Main main = launchMain("Norte").get();
        // Nothing is requested yet, because the explanation must come before the system prompt.
        assertNull(shadowOf(main).getLastRequestedPermission());
        Dialog explanation = dialogs(NotificationPermissionDialog.class).get(0);
        assertTrue(texts(explanation.getWindow().getDecorView()).contains(main.getString(R.string.notification_permission_dialog_title)));

        // Confirming requests the permission, records that the rationale was shown and closes the
        // dialog.
        explanation.findViewById(R.id.permissions_rationale_dialog_confirm).performClick();

        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(AppPreferences.isNotificationsRationaleShown(main));
        assertFalse(explanation.isShowing());
    }

    @Test
    public void declinedExplanationIsNotShownAgain() {
        notificationsOff();
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        ActivityController<Main> controller = launchMain("Norte");

        // Rejecting also records the rationale as shown.
        dialogs(NotificationPermissionDialog.class).get(0).findViewById(R.id.permissions_rationale_dialog_reject).performClick();
        assertTrue(AppPreferences.isNotificationsRationaleShown(controller.get()));

        // recreate destroys and rebuilds Main, so only the saved flag can keep both the prompt and
        // the dialog from coming back.
        controller.recreate();
        idle(1000);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        assertTrue(dialogs(NotificationPermissionDialog.class).isEmpty());
    }

    @Test
    public void pendingUpdateAsksToUpdateAndAcceptOpensTheStore() throws Exception {
        updateAvailable(true);
        // Registers an activity under the Play Store package with a VIEW filter for the market
        // scheme, so the store intent resolves to it.
        ComponentName playStore = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(playStore);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(playStore, market);

        Main main = launchMain("Norte").get();

        // The Play-services check also shows a dialog in this setup; it is found by the text
        // joined from the views of its window.
        assertTrue(dialogs(Dialog.class).stream().anyMatch(d -> String.join(" ", texts(d.getWindow().getDecorView())).contains("Google Play services")));
        Dialog update = dialogs(UpdateDialog.class).get(0);
        assertTrue(texts(update.getWindow().getDecorView()).contains(main.getString(R.string.update_title)));
        update.findViewById(R.id.alert_dialog_accept).performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(playStore, store.getComponent());
        assertEquals("market://details?id=com.mercaldas.android.vtex", store.getDataString());
        assertFalse(update.isShowing());
        assertFalse(main.isFinishing());
    }

    /** Without the store link, accepting only closes the dialog; declining closes the app. */
    @Test
    public void declineFinishesAndWithoutStoreLinkAcceptOnlyCloses() {
        updateAvailable(true);
        // Turns the store link off, so accepting the update has nothing to start.
        configure("setStoreLinkDisabled", true);
        ActivityController<Main> controller = launchMain("Norte");
        Main main = controller.get();

        dialogs(UpdateDialog.class).get(0).findViewById(R.id.alert_dialog_accept).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialogs(UpdateDialog.class).isEmpty());

        // After a pause and a resume the update dialog shows again, and this time the test presses
        // cancel.
        controller.pause().resume();
        idle(500);
        dialogs(UpdateDialog.class).get(0).findViewById(R.id.alert_dialog_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void checkoutWaitsWhileAnUpdateIsPending() {
        updateAvailable(true);
        Main main = launchMain("Norte").get();
        // The dialog is dismissed without a choice, so the update stays pending when checkout is
        // asked for.
        dialogs(UpdateDialog.class).get(0).dismiss();

        main.startCheckout();
        idle(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Checkout starts nothing and shows the update dialog again, exactly once.
        assertEquals(1, dialogs(UpdateDialog.class).size());

        // This is the same fake instance the app holds, so switching it to no update lets the next
        // checkout start Checkout.
        PlayUpdates.answer.setUpdateNotAvailable();
        main.startCheckout();
        idle(1000);
        assertEquals(Checkout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a device without the Play Store the update check fails, and checkout goes ahead. */
    @Test
    public void failedUpdateCheckLetsCheckoutOpen() {
        updateAvailable(false);
        // updateAvailable(false) only turns on the version check; clearing answer then lets the
        // real factory run, and its check fails here.
        PlayUpdates.answer = null;
        Main main = launchMain("Norte").get();

        main.startCheckout();
        idle(2000);

        // The failure must be logged under the AppUpdateUtils tag together with its throwable.
        assertTrue(ShadowLog.getLogsForTag("AppUpdateUtils").stream().anyMatch(log -> log.throwable != null));
        assertTrue(dialogs(UpdateDialog.class).isEmpty());
        assertEquals(Checkout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void notificationsOff() {
        // The cast gives access to the NotificationManager shadow, which holds the enabled switch.
        shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    }

    private static void updateAvailable(boolean available) {
        // The version check is turned on first; then a fresh fake is installed, and when available
        // is true it offers an update with available version code 2.
        configure("setAppVersionCheckEnabled", true);
        PlayUpdates.answer = new FakeAppUpdateManager(context());
        if (available) {
            PlayUpdates.answer.setUpdateAvailable(2);
        }
    }

    /** The dialogs of the given type that are showing. */
    private static List<Dialog> dialogs(Class<? extends Dialog> type) {
        // ShadowDialog keeps every dialog that was ever shown, dismissed ones included, hence the
        // isShowing filter; isInstance also accepts subclasses, so Dialog.class matches every
        // dialog.
        return ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing()).collect(Collectors.toList());
    }
}
