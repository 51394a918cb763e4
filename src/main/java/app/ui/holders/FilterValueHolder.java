/*
 * Shows one filter value as a checkbox and turns check changes into select or deselect calls on a
 * listener, each tagged with the filter, the value's index and the filter's index. bind must run
 * before the user can toggle the box, since the callback reads the fields bind sets. Filters that
 * cannot combine get a circular button drawable, and combinable ones get the checkbox's original
 * drawable, captured at construction.
 */
package app.ui.holders;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Filter;
import com.mercaldas.android.vtex.R;

public class FilterValueHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

    private final FilterValueSelectionListener listener;
    private final Drawable defaultButton;
    private Filter filter;
    private int valueIndex;
    private int filterIndex;

    public FilterValueHolder(ViewGroup parent, FilterValueSelectionListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_filter_value, parent, false));
        this.listener = listener;
        // Keeps the layout's stock button drawable so bind can restore it when a holder that
        // showed a single-choice filter is reused for a combinable one. The layout's root view
        // must be a CheckBox, or this cast fails.
        this.defaultButton = CompoundButtonCompat.getButtonDrawable((CheckBox) itemView);
    }

    public void bind(Filter filter, int valueIndex, int filterIndex, boolean checked) {
        this.filter = filter;
        this.valueIndex = valueIndex;
        this.filterIndex = filterIndex;

        CheckBox checkbox = (CheckBox) itemView;
        checkbox.setText(filter.texts.get(valueIndex));
        // The listener is detached while the checked state is set, so binding a recycled row does
        // not report a selection change the user never made.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(checked);
        checkbox.setOnCheckedChangeListener(this);

        // Single-choice filters get the circular selector drawable.
        if (!filter.canCombine) {
            checkbox.setButtonDrawable(R.drawable.selector_circular_checkbox);
        } else {
            checkbox.setButtonDrawable(defaultButton);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // onValueDeselected is inherited from FilterListener.FilterChangeListener, because this
        // interface declares only the selection callback.
        if (isChecked) {
            listener.onValueSelected(filter, valueIndex, filterIndex);
        } else {
            listener.onValueDeselected(filter, valueIndex, filterIndex);
        }
    }

    /**
     * Adds a selection callback to the inherited change listener; the listener field has this
     * type, so it offers both calls.
     */
    public interface FilterValueSelectionListener extends FilterListener.FilterChangeListener {
        void onValueSelected(Filter filter, Integer valueIndex, Integer position);
    }
}
