package com.dalnetia.vtex.product;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Product;
import com.mercaldas.android.vtex.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertNotNull;

/** Helpers of the product page, favourites and cart tests. */
abstract class ProductTestCase extends AppTestCase {

    /** Opens a product page as a banner's product link does and returns it once it has loaded. */
    static View openLink(Main main, String slug) {
        return whenShown(main, "PRODUCT", () -> main.openProductLink("/" + slug + "/p"));
    }

    /** Runs the action and returns the view of the new fragment with the tag once it has loaded. */
    static View whenShown(Main main, String tag, Runnable action) {
        Fragment before = main.getFragmentManager().findFragmentByTag(tag);
        action.run();
        Fragment[] shown = new Fragment[1];
        waitUntil(() -> (shown[0] = main.getFragmentManager().findFragmentByTag(tag)) != null && shown[0] != before
                && shown[0].getView() != null && loaded(shown[0].getView()), 10000);
        idle(300);
        return shown[0].getView();
    }

    private static boolean loaded(View view) {
        for (int id : new int[]{R.id.productWrapper, R.id.productNotFound, R.id.errorWrapper, R.id.retry, R.id.productGrid, R.id.noResults}) {
            View part = view.findViewById(id);
            if (part != null && part.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** The clickable card of the product with this id that a grid on screen shows. */
    static View card(View root, String productId) {
        if (root.getTag() instanceof Product && ((Product) root.getTag()).getId().equals(productId) && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = card(((ViewGroup) root).getChildAt(i), productId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the drawer with its button and taps the item with the given tag. */
    static View openDrawerItem(Main main, String tag) {
        return whenShown(main, tag, () -> {
            main.findViewById(R.id.hamburgerIcon).performClick();
            idle(300);
            ListView drawer = main.findViewById(R.id.drawer_list);
            for (int i = 0; i < drawer.getChildCount(); i++) {
                if (tag.equals(drawer.getChildAt(i).getTag(R.id.TAG_ADAPTER_ITEM))) {
                    drawer.performItemClick(drawer.getChildAt(i), i, i);
                }
            }
        });
    }

    /** Taps the page's selector row for the variation and picks the value in the overlay. */
    static void chooseVariation(View page, String value) {
        ((ViewGroup) page.findViewById(R.id.skuSelectorWrapper)).getChildAt(0).performClick();
        idle(300);
        ListView values = page.findViewById(R.id.itemSelectorList);
        for (int i = 0; i < values.getChildCount(); i++) {
            if (texts(values.getChildAt(i)).contains(value)) {
                values.performItemClick(values.getChildAt(i), i, i);
            }
        }
        idle(300);
    }

    /** Taps a view of the page's buy footer. */
    static void tapFooter(View page, int id, int times) {
        for (int i = 0; i < times; i++) {
            page.findViewById(R.id.productFooter).findViewById(id).performClick();
        }
        idle(300);
    }

    /** The cart as the app saved it. */
    static String savedCart() {
        return context().getSharedPreferences("cart", 0).getString("cart", "");
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return texts(dialog.getWindow().getDecorView());
    }
}
