/*
 * Shows one applied filter value as a row and, when tapped, passes that filter and its two keys to
 * the listener for deselection. bind stores the keys that onClick later reports, so a click
 * reports whatever was bound most recently.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Filter;
import com.mercaldas.android.vtex.R;

/**
 * An applied filter value; tapping it deselects the value through the listener.
 */
public class FilterListener extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface FilterChangeListener {
        void onValueDeselected(Filter filter, Integer valuePosition, Integer filterPosition);
    }

    private final FilterChangeListener listener;
    private Filter filter;
    private Integer valueKey;
    private Integer secondaryKey;

    public FilterListener(ViewGroup parent, FilterChangeListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_applied_filter, parent, false));
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    /**
     * valueKey picks the row's text from filter.texts and is also reported as the value position.
     * secondaryKey is passed through unchanged as the filter position.
     */
    public void bind(Filter filter, Integer valueKey, Integer secondaryKey) {
        this.filter = filter;
        this.valueKey = valueKey;
        this.secondaryKey = secondaryKey;
        ((TextView) itemView).setText(filter.texts.get(valueKey));
    }

    @Override
    public void onClick(View view) {
        listener.onValueDeselected(filter, valueKey, secondaryKey);
    }
}
