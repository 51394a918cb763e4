/*
 * Fetches the user's shopping lists for the activity. A retry asks the list service again with
 * this same callback. Results are handed to onListsLoaded, which moves the work onto the UI
 * thread.
 */
package app.shoppinglist;

import android.content.Context;

import com.dalnetia.vtex.models.ShoppingList;

import java.util.List;

import app.service.ShoppingListService;

/**
 * API Callback that will retrieve a user's shopping Lists.
 */
class ShoppingListsLoadCallback extends UserListsActivity.ApiCallback<List<ShoppingList>> {

    final UserListsActivity listsActivity;

    ShoppingListsLoadCallback(final UserListsActivity listsActivity, Context context) {
        listsActivity.super(context);
        this.listsActivity = listsActivity;
    }

    @Override
    protected void onRetry() {
        ShoppingListService.getInstance(listsActivity).getShoppingLists(this);
    }

    @Override
    public void onResponse(final List<ShoppingList> shoppingLists) {
        listsActivity.onListsLoaded(shoppingLists);
    }

    @Override
    public void onError(final String message) {
        listsActivity.showError(message);
        listsActivity.finish();
    }
}
