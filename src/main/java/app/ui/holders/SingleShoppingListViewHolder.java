/*
 * Binds a round-checkbox row of a shopping list picker and reports taps by adapter position. The
 * checked state comes only from the selected flag passed to bind.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.ShoppingList;
import com.mercaldas.android.vtex.R;

/**
 * A shopping list row of a list picker; a tap reports the row's position to the listener.
 */
public class SingleShoppingListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface Listener {
        void onListSelected(int position);
    }

    private final Listener listener;
    private final CheckBox checkBox;

    public SingleShoppingListViewHolder(ViewGroup parent, Listener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_shopping_list_option, parent, false));
        this.listener = listener;
        checkBox = (CheckBox) itemView;
        checkBox.setButtonDrawable(R.drawable.selector_circular_checkbox);
        checkBox.setOnClickListener(this);
    }

    public void bind(ShoppingList shoppingList, boolean selected) {
        checkBox.setText(shoppingList.getName());
        checkBox.setChecked(selected);
    }

    @Override
    public void onClick(View view) {
        // The holder keeps no list, so the listener maps the position itself. getAdapterPosition
        // returns RecyclerView.NO_POSITION while the row's adapter data is mid-change.
        listener.onListSelected(getAdapterPosition());
    }
}
