package adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.FilterGroupHolder;
import app.ui.holders.FilterValueHolder;

import com.dalnetia.vtex.models.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter groups of a search, each with its values; a value is checked when it is among the
 * selected ones.
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterGroupHolder> {

    private final FilterValueHolder.FilterValueSelectionListener listener;
    private List<Filter> filters = new ArrayList<>();
    private List<String> selectedValues = new ArrayList<>();
    private RecyclerView recyclerView;

    public FilterListAdapter(FilterValueHolder.FilterValueSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are kept as given; selectedValues is read on every bind.
     */
    public void setFilters(List<Filter> filters, List<String> selectedValues) {
        this.filters = filters;
        this.selectedValues = selectedValues;
        notifyDataSetChanged();
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Refreshes the value at valuePosition of the group at filterPosition, so it shows unchecked
     * once its value has left the selected ones.
     */
    public void deselectValue(Integer valuePosition, Integer filterPosition) {
        RecyclerView.ViewHolder holder = recyclerView == null ? null
                : recyclerView.findViewHolderForAdapterPosition(filterPosition);
        if (holder instanceof FilterGroupHolder) {
            ((FilterGroupHolder) holder).notifyValueChanged(valuePosition);
        } else {
            notifyItemChanged(filterPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public void onBindViewHolder(FilterGroupHolder holder, int position) {
        holder.bind(filters.get(position), position, selectedValues);
    }

    @Override
    public FilterGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterGroupHolder(parent, listener);
    }
}
