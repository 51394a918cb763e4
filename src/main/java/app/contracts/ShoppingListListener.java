/*
 * Shopping list callbacks for the first load, a refresh request, and an update, each carrying the
 * ShoppingList.
 */
package app.contracts;

import com.dalnetia.vtex.models.ShoppingList;

public interface ShoppingListListener {
    void onShoppingListLoaded(ShoppingList shoppingList);
    void onRefresh();
    void onShoppingListUpdated(ShoppingList shoppingList);
}
