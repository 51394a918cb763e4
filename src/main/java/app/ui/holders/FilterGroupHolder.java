/*
 * Shows one filter group as a tappable title above a nested list of its values. Tapping the row
 * opens or closes the values list with a 400 ms animation, and the title is marked selected while
 * the list is open. The nested FilterValueAdapter is created once per holder and rebound for each
 * filter. Checkbox events from the values go straight to the listener passed in, not through this
 * holder.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Filter;
import com.mercaldas.android.vtex.R;

import java.util.List;

import app.adapters.FilterValueAdapter;
import app.api.AppUtils;

public class FilterGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView nameView;
    private final RecyclerView valuesRecycler;
    private final FilterValueAdapter valuesAdapter;

    /**
     * The listener is handed to the nested adapter, so value selection callbacks bypass this
     * holder entirely.
     */
    public FilterGroupHolder(ViewGroup parent, FilterValueHolder.FilterValueSelectionListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_filter, parent, false));

        nameView = itemView.findViewById(R.id.filter_name);
        valuesRecycler = itemView.findViewById(R.id.filter_values_recycler_view);

        valuesRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        valuesAdapter = new FilterValueAdapter(listener);
        valuesRecycler.setAdapter(valuesAdapter);

        itemView.setOnClickListener(this);
    }

    /**
     * Rebinding reuses the same nested adapter; selections is passed through so the adapter can
     * decide which values appear checked.
     */
    public void bind(Filter filter, Integer filterIndex, List<String> selections) {
        nameView.setText(filter.name);
        valuesAdapter.bind(filter, filterIndex, selections);
    }

    /**
     * Position is an index within this group's values list, not within the outer list of groups.
     */
    public void notifyValueChanged(Integer position) {
        valuesAdapter.notifyItemChanged(position);
    }

    @Override
    public void onClick(View view) {
        // The values list's own visibility serves as the open or closed state; no separate flag is
        // kept.
        if (valuesRecycler.getVisibility() == View.VISIBLE) {
            nameView.setSelected(false);
            AppUtils.collapse(valuesRecycler, 400);
        } else {
            nameView.setSelected(true);
            AppUtils.expand(valuesRecycler, 400);
        }
    }
}
