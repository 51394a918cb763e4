package app.adapters;

import android.content.Context;

/**
 * Adds nothing beyond ContextAdapter; the context is passed straight through.
 */
public class DefaultContextAdapter extends ContextAdapter {

    public DefaultContextAdapter(Context context) {
        super(context);
    }
}
