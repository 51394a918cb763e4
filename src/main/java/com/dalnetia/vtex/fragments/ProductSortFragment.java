/*
 * Search results screen that sorts by review rate by default and lists that option first.
 * filterSortItems post-processes the parent's sort list, and onViewCreated shows a page title,
 * replacing it with a bold white search-results header when a text query has no title.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.vtex.models.SelectorItem;
import com.mercaldas.android.vtex.R;

import java.util.Iterator;
import java.util.List;

public class ProductSortFragment extends SearchFragment {

    public ProductSortFragment() {
        this.sortValue = "OrderByReviewRateDESC";
    }

    @Override
    protected void filterSortItems(List<SelectorItem> items) {
        super.filterSortItems(items);
        // After the parent's filtering, top-sale and review-rate entries are removed and review
        // rate is put back at index 0, so it appears once and first while top sale never appears.
        // Removing through the iterator avoids a ConcurrentModificationException.
        for (Iterator<SelectorItem> it  = items.iterator(); it.hasNext();) {
            SelectorItem item = it.next();
            if ("OrderByTopSaleDESC".equals(item.value) || "OrderByReviewRateDESC".equals(item.value)) {
                it.remove();
            }
        }
        items.add(0, new SelectorItem(getString(R.string.sort_filter_rate_desc), "OrderByReviewRateDESC"));
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView pageTitle = (TextView) view.findViewById(R.id.pageTitle);
        pageTitle.setVisibility(View.VISIBLE);

        final LinearLayout actionslayout = (LinearLayout) view.findViewById(com.google.firebase.R.id.actions);
        actionslayout.setPadding(0,0,0,0);

        // Only query and full-text searches with a blank title switch headers; the 15 px bottom
        // padding (setPadding takes pixels) replaces the zero padding set just above.
        if (searchType == SearchType.QUERY || searchType == SearchType.FULL_TEXT_QUERY) {
            if (AppUtils.isBlank(title)) {
                pageTitle.setVisibility(View.GONE);
                actionslayout.setPadding(0,0,0,15);

                final TextView pageSearchTitle = (TextView) view.findViewById(R.id.pageSearchTitle);
                pageSearchTitle.setVisibility(View.VISIBLE);
                pageSearchTitle.setText(getResources().getString(R.string.searchResults));
                pageSearchTitle.setTextColor(getResources().getColor(R.color.white));
                pageSearchTitle.setTypeface(null, Typeface.BOLD);
            }
        }
    }

}
