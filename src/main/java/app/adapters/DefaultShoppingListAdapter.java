/*
 * Passes the listener unchanged to ShoppingListAdapter and adds no behavior of its own.
 */
package app.adapters;

import app.contracts.ShoppingListListener;

public class DefaultShoppingListAdapter extends ShoppingListAdapter {

    public DefaultShoppingListAdapter(ShoppingListListener listener) {
        super(listener);
    }
}
