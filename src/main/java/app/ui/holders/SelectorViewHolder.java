package app.ui.holders;

import android.view.View;
import android.widget.CheckedTextView;

import com.dalnetia.vtex.models.SelectorItem;
import com.mercaldas.android.vtex.R;

/**
 * A selector_item row: the item's name, checked when the item is the enabled one.
 */
public class SelectorViewHolder {

    private final CheckedTextView textView;

    public SelectorViewHolder(View view) {
        textView = view.findViewById(R.id.selector_item_text);
    }

    public void bind(SelectorItem item) {
        textView.setText(item.name);
        textView.setChecked(item.enabled);
    }
}
