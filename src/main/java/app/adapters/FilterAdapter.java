/*
 * Keeps an ordered list of applied filters for a RecyclerView, each stored as a Filter plus the
 * value key and secondary key that pick which of its values is shown. Callers add filters, remove
 * one by its value or clear them all. Each bound row gets the three parts of its item, and every
 * created holder gets the same change listener. allCanCombine reports whether every stored filter
 * allows combining with others.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.FilterListener;

import com.dalnetia.vtex.models.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterListener> {

    private final List<FilterItem> items = new ArrayList<>();
    private final FilterListener.FilterChangeListener listener;

    public FilterAdapter(FilterListener.FilterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(FilterListener listener, int position) {
        FilterItem item = items.get(position);
        // The holder receives the item split back into its filter and two keys, so FilterItem
        // itself never leaves this adapter.
        listener.bind(FilterItem.filterOf(item), FilterItem.valueKeyOf(item),
                      FilterItem.secondaryKeyOf(item));
    }

    @Override
    public FilterListener onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FilterListener(viewGroup, listener);
    }

    /**
     * Passing notify as false lets a caller add several filters without an insert event for each;
     * the caller must then refresh the list itself.
     */
    public void addFilter(Filter filter, Integer valueKey, Integer secondaryKey, boolean notify) {
        items.add(new FilterItem(filter, valueKey, secondaryKey));
        if (notify) {
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Returns true for an empty list, since no filter forbids combining.
     */
    public boolean allCanCombine() {
        for (FilterItem item : items) {
            if (!FilterItem.filterOf(item).canCombine) {
                return false;
            }
        }
        return true;
    }

    public void clearFilters() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeFilter(String name) {
        int index = indexOfFilter(name);
        if (index == -1) {
            return;
        }
        items.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Matches the name against each item's resolved value and returns the first hit, or -1 when
     * none matches, which removeFilter treats as nothing to do.
     */
    private int indexOfFilter(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).getValue())) {
                return i;
            }
        }
        return -1;
    }

    private static class FilterItem {
        private final Filter filter;
        private final Integer valueKey;
        private final Integer secondaryKey;

        private FilterItem(Filter filter, Integer valueKey, Integer secondaryKey) {
            this.filter = filter;
            this.valueKey = valueKey;
            this.secondaryKey = secondaryKey;
        }

        public String getValue() {
            return filter.getValue(valueKey);
        }

        @Override
        public boolean equals(Object item) {
            if (item instanceof FilterItem) {
                String other = ((FilterItem) item).getValue();
                return getValue() == null ? other == null : getValue().equals(other);
            }
            return super.equals(item);
        }

        static Filter filterOf(FilterItem filterItem) {
            return filterItem.filter;
        }

        static Integer secondaryKeyOf(FilterItem filterItem) {
            return filterItem.secondaryKey;
        }

        static Integer valueKeyOf(FilterItem filterItem) {
            return filterItem.valueKey;
        }
    }
}
