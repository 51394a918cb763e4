/*
 * Handles the result of creating a named shopping list for the activity that requested it. On
 * success the new list joins the activity's lists, and the callback either shows the matching
 * product-editing fragment or returns the new list to the caller. Errors and exhausted retries
 * fall through to the shared ApiCallback handling.
 */
package app.shoppinglist;

import android.app.Activity;
import android.content.Context;

import com.dalnetia.vtex.models.ShoppingList;
import com.google.gson.Gson;

/**
 * API Callback that will handle the creation of a shopping list.
 */
class ListCreateCallback extends UserListsActivity.ApiCallback<ShoppingList>{

    final UserListsActivity listsActivity;
    final String listName;

    /**
     * The qualified super call supplies the activity as the enclosing instance that the inner
     * ApiCallback class requires.
     */
    ListCreateCallback(final UserListsActivity listsActivity, Context context, String listName) {
        listsActivity.super(context);
        this.listsActivity = listsActivity;
        this.listName = listName;
    }

    @Override
    protected void onRetry() {
        // Repeats the creation request with the same name and this same callback.
        listsActivity.fetchShoppingListByName(listName, this);
    }

    @Override
    public void onResponse(final ShoppingList shoppingList) {
        // Clearing the pending name first means later errors are no longer treated as
        // duplicate-name conflicts.
        listsActivity.pendingListName = null;
        listsActivity.shoppingLists.add(shoppingList);
        if (!listsActivity.products.isEmpty()) {
            listsActivity.showFragment(listsActivity.getMultiProductFragment());
            listsActivity.hideProgress();
        } else if (listsActivity.product != null) {
            listsActivity.showFragment(listsActivity.getSingleProductFragment());
            listsActivity.hideProgress();
        } else {
            // With no product selected, the new list is sent back as JSON in the result intent and
            // the screen closes.
            listsActivity.getIntent().putExtra("NEW_SHOPPING_LIST", new Gson().toJson(shoppingList));
            listsActivity.setResult(Activity.RESULT_OK, listsActivity.getIntent());
            listsActivity.finish();
        }
    }
}
