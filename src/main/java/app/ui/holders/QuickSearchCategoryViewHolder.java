/*
 * Quick search row for a category result, built from its own layout. The base class records the
 * position for clicks, and this class then writes the result string into the category_name text.
 */
package app.ui.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

public class QuickSearchCategoryViewHolder extends QuickSearchResultViewHolder {

    private TextView categoryNameText;

    public QuickSearchCategoryViewHolder(ViewGroup parent, QuickSearchListener listener) {
        super(parent, R.layout.quick_search_category_result, listener);
        categoryNameText = (TextView) itemView.findViewById(R.id.category_name);
    }

    @Override
    public void bind(String result, int position) {
        super.bind(result, position);
        categoryNameText.setText(result);
    }
}
