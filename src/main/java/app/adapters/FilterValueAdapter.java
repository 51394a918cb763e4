package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.FilterValueHolder;

import com.dalnetia.vtex.models.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one filter group, each checked when its value is among the selections.
 */
public class FilterValueAdapter extends RecyclerView.Adapter<FilterValueHolder> {

    private final FilterValueHolder.FilterValueSelectionListener listener;
    private Filter filter;
    private int filterIndex;
    private List<String> selections = new ArrayList<>();

    public FilterValueAdapter(FilterValueHolder.FilterValueSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * selections is read on every bind, so later changes to it show on the next refresh.
     */
    public void bind(Filter filter, Integer filterIndex, List<String> selections) {
        this.filter = filter;
        this.filterIndex = filterIndex;
        this.selections = selections;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filter == null ? 0 : filter.getValuesCount();
    }

    @Override
    public void onBindViewHolder(FilterValueHolder holder, int position) {
        holder.bind(filter, position, filterIndex, selections.contains(filter.getValue(position)));
    }

    @Override
    public FilterValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterValueHolder(parent, listener);
    }
}
