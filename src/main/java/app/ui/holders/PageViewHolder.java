/*
 * Inflates one numbered pagination button, shows its page number and reports taps to a
 * PaginationAdapter listener. The active state only swaps the background drawable and text colour,
 * so updateActiveState can restyle a bound button without rebinding it.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mercaldas.android.vtex.R;

import app.adapters.PaginationAdapter;

public class PageViewHolder extends RecyclerView.ViewHolder {
    protected TextView pagerText;

    public PageViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_page, parent, false));
        pagerText = itemView.findViewById(R.id.pager_text);
    }

    public void bind(final int page, boolean active, boolean enabled, final PaginationAdapter.OnPageSelectedListener listener) {
        pagerText.setText(String.valueOf(page));
        updateActiveState(active);
        // Each bind replaces the previous listener with a new one capturing this page, so a
        // recycled button reports its current page.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPageSelected(page);
            }
        });
    }

    public void updateActiveState(boolean active) {
        pagerText.setBackgroundResource(active ? R.drawable.button_page_active :  R.drawable.button_page);
        pagerText.setTextColor(itemView.getContext().getResources().getColor(active ? R.color.pageButtonActiveText : R.color.pageTextColor));
    }
}
