/*
 * Divider row among quick search results that inflates its own layout. Removing the listener the
 * base constructor set means taps on it never reach onItemClick.
 */
package app.ui.holders;

import android.view.ViewGroup;

import com.mercaldas.android.vtex.R;

public class QuickSearchSeparatorViewHolder extends QuickSearchResultViewHolder {

    public QuickSearchSeparatorViewHolder(ViewGroup parent, QuickSearchListener listener) {
        super(parent, R.layout.quick_search_separator, listener);
        itemView.setOnClickListener(null);
    }

}
