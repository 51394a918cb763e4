package app.adapters;

import android.content.Context;

/**
 * Adds nothing beyond ShoppingListProductsAdapter; the context is passed straight through.
 */
public class DefaultContextAdapter extends ShoppingListProductsAdapter {

    public DefaultContextAdapter(Context context) {
        super(context);
    }
}
