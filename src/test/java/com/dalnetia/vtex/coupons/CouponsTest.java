package com.dalnetia.vtex.coupons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.activities.CouponsInstructionsActivity;
import com.dalnetia.vtex.fragments.CouponAccessFragment;
import com.dalnetia.vtex.fragments.ProductBaseFragment;
import com.dalnetia.vtex.fragments.SearchFragment;
import com.dalnetia.vtex.service.response.CouponToggleResponse;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.api.CouponStore;
import app.contracts.ResponseCallback;
import app.service.CouponsService;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coupon pages, from the drawer or Main.goToCoupons, against the stand-in's card
 * and coupon services. Luis (document 79888777) has the cards 600054321 and 600054322; the first
 * one holds the coupon "20% en Aceite Sol de Oro" (offer 880001, PLU 2001001) and the offer
 * "Lleva 3 paga 2 en Gaseosas Brisa" (880002).
 */
public class CouponsTest extends AppTestCase {

    private static final String LUIS = "79888777";
    /**
     * The titles match each row's coupons_discount text and are used to find rows.
     */
    private static final String ACEITE = "20% en Aceite Sol de Oro";
    private static final String BRISA = "Lleva 3 paga 2 en Gaseosas Brisa";

    @Test
    public void drawerCouponsTakesTheDocumentAndShowsTheCoupons() {
        Main main = launchMain("Norte").get();
        // With no document stored, the drawer item opens the document input page.
        tapDrawerItem(main, "COUPONS");
        waitUntil(() -> main.findViewById(R.id.coupons_edit_ci) != null, 5000);
        // The access page is a child fragment of the content fragment, not a top-level one.
        assertTrue(content(main).getChildFragmentManager().findFragmentById(R.id.coupons_fragment_contents) instanceof CouponAccessFragment);

        ((EditText) main.findViewById(R.id.coupons_edit_ci)).setText(LUIS);
        main.findViewById(R.id.coupons_input_ci_button).performClick();

        waitUntil(() -> couponTitles(main).size() == 2, 10000);
        // After submitting, the document and the first of the two cards are kept in the "Coupons"
        // preferences.
        assertEquals(LUIS, prefs().getString("COUPONS_CI", null));
        assertEquals("600054321", prefs().getString("COUPONS_CARD", null));
        assertTrue(StandInServer.received().contains(
                "GET ecommerce.cardshop.example/food/fz/getTarjetas.php?documento=79888777&tienda=examplestore"));
        // Coupons are listed in the order the service returns them.
        assertEquals(List.of(ACEITE, BRISA), couponTitles(main));
    }

    @Test
    public void activatingAndDeactivatingACouponSendsItAndShowsItsState() {
        Main main = openCoupons(LUIS);

        row(main, ACEITE).findViewById(R.id.coupons_activate).performClick();

        // The coupons_cartel banner appears once the toggle call has answered.
        waitUntil(() -> main.findViewById(R.id.coupons_cartel).isShown(), 5000);
        assertTrue(texts(main.findViewById(R.id.coupons_cartel)).contains("Cupón activado"));
        // Activation is keyed by the card id and the offer id, 880001.
        assertTrue(StandInServer.received().contains(
                "PUT coupons.sampleshop.example/clients/600054321/coupons-offers/880001 {\"enabled\":true}"));
        idle(500);
        // An activated row shows its PLU and the "Desactivar" action.
        assertTrue(texts(row(main, ACEITE)).containsAll(List.of("PLU: 2001001", "Desactivar")));
        // The activated counter goes from 0 to 1.
        assertEquals("1", ((TextView) main.findViewById(R.id.coupons_activated)).getText().toString());

        idle(2500);
        row(main, ACEITE).findViewById(R.id.coupons_activate).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.coupons_cartel)).contains("Cupón desactivado"), 5000);
        // Deactivation is keyed by the PLU 2001001, not by the offer id used to activate.
        assertTrue(StandInServer.received().contains(
                "PUT coupons.sampleshop.example/clients/600054321/coupons-offers/2001001 {\"enabled\":false}"));
        idle(500);
        assertTrue(texts(row(main, ACEITE)).contains("Activar"));
    }

    @Test
    public void theDocumentMustBeSevenOrEightLettersOrDigits() {
        Main main = launchMain("Norte").get();
        main.goToCoupons(null);
        waitUntil(() -> main.findViewById(R.id.coupons_edit_ci) != null, 5000);
        EditText ci = main.findViewById(R.id.coupons_edit_ci);
        View button = main.findViewById(R.id.coupons_input_ci_button);
        View invalid = main.findViewById(R.id.coupons_invalid_ci_text);

        // "798887" has only six characters and "7988-877" contains a hyphen. Each keeps the button
        // disabled, shows the invalid text and leaves the end compound drawable (index 2) empty.
        for (String wrong : new String[] {"798887", "7988-877"}) {
            ci.setText(wrong);
            assertFalse(wrong, button.isEnabled());
            assertTrue(wrong, invalid.isShown());
            assertNull(wrong, ci.getCompoundDrawables()[2]);
        }
        // The Done action with an invalid document stores nothing.
        ci.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(CouponStore.getInstance(main).hasCi());

        // Eight digits pass, so the button is enabled, the hint is hidden and the end drawable is
        // set.
        ci.setText(LUIS);
        assertTrue(button.isEnabled());
        assertFalse(invalid.isShown());
        assertNotNull(ci.getCompoundDrawables()[2]);
        // The Done action submits the same way the button does.
        ci.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> couponTitles(main).size() == 2, 10000);
        assertEquals(LUIS, prefs().getString("COUPONS_CI", null));
    }

    @Test
    public void activateAllAndThePrintChoiceGoToTheDocumentNumber() {
        Main main = openCoupons(LUIS);

        main.findViewById(R.id.coupons_activate_all).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.coupons_cartel)).contains("Activamos todos los cupones"), 5000);
        // Activate-all is keyed by the document number, not by a card.
        assertTrue(StandInServer.received().contains(
                "PUT coupons.sampleshop.example/clients/79888777/all-coupons {\"enabled\":true}"));
        idle(500);
        assertTrue(texts(row(main, ACEITE)).contains("Desactivar"));
        assertTrue(texts(row(main, BRISA)).contains("Desactivar"));
        // Once every coupon is active, the activate-all button is disabled.
        assertFalse(main.findViewById(R.id.coupons_activate_all).isEnabled());

        // The print wrapper asks for confirmation first, and accepting it sends the seen flag for
        // the document and checks the switch.
        main.findViewById(R.id.coupons_physical_print_wrapper).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("¿Activar la impresión de cupones en tu factura?"));
        dialog.findViewById(R.id.alert_dialog_accept).performClick();
        waitUntil(() -> ((Switch) main.findViewById(R.id.coupons_physical_print)).isChecked(), 5000);
        assertTrue(StandInServer.received().contains("PUT coupons.sampleshop.example/clients/79888777 {\"seen\":true}"));
    }

    @Test
    public void filtersByTextStateAndTag() {
        Main main = openCoupons(LUIS);
        // Activating BRISA first gives the state filter exactly one active coupon.
        row(main, BRISA).findViewById(R.id.coupons_activate).performClick();
        waitUntil(() -> main.findViewById(R.id.coupons_cartel).isShown(), 5000);

        EditText search = main.findViewById(R.id.coupons_search_text);
        // Lower-case "aceite" matches the capitalised title, and the pause lets the filter apply.
        search.setText("aceite");
        idle(2000);
        assertEquals(List.of(ACEITE), couponTitles(main));
        main.findViewById(R.id.coupons_search_text_clear).performClick();
        idle(300);
        assertEquals(List.of(ACEITE, BRISA), couponTitles(main));

        // The first click shows only active coupons, and the second click at 480 turns that filter
        // off again before the tag test.
        main.findViewById(R.id.coupons_active_button).performClick();
        idle(300);
        assertEquals(List.of(BRISA), couponTitles(main));
        main.findViewById(R.id.coupons_active_button).performClick();
        idle(300);

        tag(main, "Despensa").performClick();
        idle(300);
        assertEquals(List.of(ACEITE), couponTitles(main));

        // The text filter combines with the still-selected Despensa tag, so nothing matches and
        // the grid shows the no-match message.
        search.setText("vinos");
        idle(2000);
        assertEquals(List.of(), couponTitles(main));
        assertTrue(gridTexts(main).contains("Ningún cupón coincide con tu búsqueda"));
    }

    @Test
    public void termsDialogAndCouponLinks() {
        Main main = openCoupons(LUIS);

        row(main, ACEITE).findViewById(R.id.coupons_terms).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("Válido una vez por cliente. No acumulable con otras promociones.\n\n"
                        + "Cada cupón se puede usar una vez por cliente y está sujeto a disponibilidad.",
                ((TextView) terms.findViewById(R.id.coupons_terms_text)).getText().toString());
        terms.findViewById(R.id.coupons_terms_close).performClick();
        assertFalse(terms.isShowing());

        // The coupon's row opens a product page, loaded through a search by product slug.
        row(main, ACEITE).performClick();
        waitUntil(() -> content(main) instanceof ProductBaseFragment
                && texts(main.findViewById(R.id.fragmentContent)).contains("Aceite de Girasol Sol de Oro"), 10000);
        assertTrue(StandInServer.received().contains(
                "GET www.examplestore.example/api/catalog_system/pub/products/search/aceite-de-girasol-sol-de-oro/p?sc=1"));
        idle(600);
        // Back returns to the coupon list, which is then awaited until it shows again.
        main.onBackPressed();
        waitUntil(() -> !couponTitles(main).isEmpty(), 10000);

        // The offer's row opens a category search, and startsWith leaves the rest of its query
        // unchecked.
        row(main, BRISA).performClick();
        waitUntil(() -> content(main) instanceof SearchFragment
                && texts(main.findViewById(R.id.fragmentContent)).contains("Gaseosa Cola Brisa"), 10000);
        assertTrue(StandInServer.received().stream().anyMatch(line -> line.startsWith(
                "GET www.examplestore.example/api/catalog_system/pub/products/search/Bebidas/Gaseosas?map=c")));
    }

    @Test
    public void aListLoadedAgainKeepsTheSearchAndShowsTheNewState() {
        // The controller is kept so the test can pause and resume Main later.
        ActivityController<Main> controller = openCouponsController(LUIS);
        Main main = controller.get();
        ((EditText) main.findViewById(R.id.coupons_search_text)).setText("aceite");
        idle(2000);
        boolean[] switched = {false};
        // Toggles the coupon through the service directly, so the server state changes without the
        // list knowing.
        CouponsService.getInstance(main).toggleCoupon("600054321", "880001", true, new ResponseCallback<CouponToggleResponse>() {
            @Override
            public void onResponse(CouponToggleResponse response) {
                switched[0] = true;
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onUnauthorized() {
            }
        });
        waitUntil(() -> switched[0], 5000);

        // Pausing and resuming reloads the list; the "aceite" search is kept and the row now shows
        // "Desactivar".
        controller.pause().resume();
        idle(2000);
        assertEquals(List.of(ACEITE), couponTitles(main));
        assertTrue(texts(row(main, ACEITE)).contains("Desactivar"));
    }

    @Test
    public void instructionsOpenForResultAndTheListComesBackWhole() {
        ActivityController<Main> controller = openCouponsController(LUIS);
        Main main = controller.get();

        main.findViewById(R.id.coupons_instructions_text).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CouponsInstructionsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The instructions page is started for a result with request code 666.
        assertEquals(666, started.requestCode);
        // Builds the instructions activity from the started intent to check that its close button
        // finishes it.
        Activity instructions = Robolectric.buildActivity(CouponsInstructionsActivity.class, started.intent).setup().get();
        instructions.findViewById(R.id.coupons_instructions_close).performClick();
        assertTrue(instructions.isFinishing());

        // Main is stopped before the cancelled result arrives and restarted after it, as when
        // returning from another activity.
        controller.pause().stop();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idle(2000);
        assertEquals(List.of(ACEITE, BRISA), couponTitles(main));
        // Both coupons come back, with the deactivated counter at 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.coupons_deactivated)).getText().toString());
    }

    @Test
    public void cardServiceMessagesNoCardsAndChangeAccount() {
        // The document is stored directly, bypassing the input check, and the card service answers
        // with its invalid-document message shown in the grid.
        Main main = openCoupons("ABC12345");
        assertTrue(gridTexts(main).contains("El documento no es válido"));

        // Changing account clears both the stored document and the stored card, then returns to
        // the input page.
        main.findViewById(R.id.coupons_change_account_button).performClick();
        waitUntil(() -> main.findViewById(R.id.coupons_edit_ci) != null, 5000);
        assertFalse(CouponStore.getInstance(main).hasCi());
        assertFalse(CouponStore.getInstance(main).hasCard());

        ((EditText) main.findViewById(R.id.coupons_edit_ci)).setText("52111222");
        main.findViewById(R.id.coupons_input_ci_button).performClick();
        // This document has no cards, so the grid shows the no-coupons message and no card is
        // stored.
        waitUntil(() -> gridTexts(main).contains("No hay cupones disponibles"), 10000);
        assertFalse(CouponStore.getInstance(main).hasCard());
    }

    private static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("Coupons", Context.MODE_PRIVATE);
    }

    private static Main openCoupons(String ci) {
        return openCouponsController(ci).get();
    }

    /** Main with the document stored, on the coupon list page opened through Main.goToCoupons. */
    private static ActivityController<Main> openCouponsController(String ci) {
        // Storing the document before launch makes goToCoupons open the list instead of the input
        // page.
        CouponStore.getInstance(context()).setCi(ci);
        ActivityController<Main> controller = launchMain("Norte");
        Main main = controller.get();
        main.goToCoupons(null);
        // The list counts as ready once the activate-all button exists and the progress view is
        // gone.
        waitUntil(() -> main.findViewById(R.id.coupons_activate_all) != null
                && main.findViewById(R.id.progress).getVisibility() == View.GONE, 10000);
        idle(300);
        return controller;
    }

    private static List<String> gridTexts(Main main) {
        View grid = main.findViewById(R.id.coupons_grid);
        // On the input page there is no grid, so an empty list is returned.
        return grid != null ? texts(grid) : List.of();
    }

    private static List<View> rows(Main main) {
        List<View> rows = new ArrayList<>();
        RecyclerView grid = main.findViewById(R.id.coupons_grid);
        if (grid != null) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                // Only shown children with the coupons_item id count, so other grid children are
                // skipped.
                if (child.getId() == R.id.coupons_item && child.isShown()) {
                    rows.add(child);
                }
            }
        }
        return rows;
    }

    private static List<String> couponTitles(Main main) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(main)) {
            titles.add(((TextView) row.findViewById(R.id.coupons_discount)).getText().toString());
        }
        return titles;
    }

    private static View row(Main main, String title) {
        for (View row : rows(main)) {
            if (((TextView) row.findViewById(R.id.coupons_discount)).getText().toString().equals(title)) {
                return row;
            }
        }
        // The failure message lists the titles that were present.
        throw new AssertionError("no coupon " + title + " in " + couponTitles(main));
    }

    private static View tag(Main main, String name) {
        RecyclerView tags = main.findViewById(R.id.coupons_tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Returns the first tag child whose texts contain the name.
            if (texts(tags.getChildAt(i)).contains(name)) {
                return tags.getChildAt(i);
            }
        }
        throw new AssertionError("no tag " + name);
    }
}
