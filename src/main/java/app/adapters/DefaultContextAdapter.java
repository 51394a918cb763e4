package app.adapters;

import android.content.Context;

/**
 * Adds nothing beyond ShoppingListAdapter2; the context is passed straight through.
 */
public class DefaultContextAdapter extends ShoppingListAdapter2 {

    public DefaultContextAdapter(Context context) {
        super(context);
    }
}
