/*
 * Adds nothing to PageViewHolder and only passes the parent through.
 */
package app.ui.holders;

import android.view.ViewGroup;

public class MinicartSkuHolder extends PageViewHolder {
    public MinicartSkuHolder(ViewGroup parent) {
        super(parent);
    }
}
