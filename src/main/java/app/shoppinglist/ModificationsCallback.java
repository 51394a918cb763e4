/*
 * Handles the reply to saving shopping-list changes. The reply body is ignored. On the UI thread,
 * the names of the changed lists and two flags describing the flow are written to the activity's
 * intent. That intent becomes the OK result before the activity finishes. A retry resends the same
 * modifications with this same callback.
 */
package app.shoppinglist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dalnetia.vtex.models.ShoppingListModifications;

import java.util.List;

/**
 * API Callback that will report the modified shopping lists.
 */
class ModificationsCallback extends UserListsActivity.ApiCallback<Object> {

    final UserListsActivity listsActivity;
    final ShoppingListModifications modifications;
    final List modifiedShoppingListIds;

    ModificationsCallback(final UserListsActivity listsActivity,
                          Context context,
                          ShoppingListModifications modifications,
                          List modifiedShoppingListIds) {
        listsActivity.super(context);
        this.listsActivity = listsActivity;
        this.modifications = modifications;
        this.modifiedShoppingListIds = modifiedShoppingListIds;
    }

    @Override
    protected void onRetry() {
        listsActivity.updateShoppingLists(modifications, this);
    }

    @Override
    public void onResponse(Object responseObject) {
        // The result is written on the UI thread because the intent, result and finish belong to
        // the activity.
        listsActivity.runOnUiThread(
                () -> showModifiedResult(modifications, modifiedShoppingListIds));
    }

    private void showModifiedResult(ShoppingListModifications modifications, List modifiedShoppingListIds) {
        // Names are joined with a comma and a space, so lists named "Home" and "Party" give "Home,
        // Party".
        final String productFlowResult =
                TextUtils.join(", ", modifications.getNames(modifiedShoppingListIds));
        listsActivity.getIntent().putExtra("MODIFIED_SHOPPING_LISTS_NAMES", productFlowResult);
        // True only when more than one list id was modified; a single id gives false.
        listsActivity.getIntent().putExtra("MANY_SHOPPING_LISTS_ONE_PRODUCT", (modifiedShoppingListIds.size() > 1));
        // True when the activity was opened with a list of products rather than one product.
        listsActivity.getIntent().putExtra("ONE_SHOPPING_LIST_MANY_PRODUCTS", !listsActivity.products.isEmpty());
        listsActivity.setResult(Activity.RESULT_OK, listsActivity.getIntent());
        listsActivity.finish();
    }
}
