/*
 * Quick search row for a product result. bind casts itemView itself to TextView, so the root view
 * of this layout must be a TextView.
 */
package app.ui.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

public class QuickSearchProductViewHolder extends QuickSearchResultViewHolder {

    public QuickSearchProductViewHolder(ViewGroup parent, QuickSearchListener listener) {
        super(parent, R.layout.quick_search_product_result, listener);
    }

    @Override
    public void bind(String result, int position) {
        super.bind(result, position);
        ((TextView) itemView).setText(result);
    }

}
