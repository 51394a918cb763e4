/*
 * Binds a checkbox row for one shopping list against a shared MultipleShoppingListModifications.
 * The check state is read from it on bind and written back to it on each user change. Each write
 * is followed by a listener call so the owner can react.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.MultipleShoppingListModifications;
import com.dalnetia.vtex.models.ShoppingList;
import com.mercaldas.android.vtex.R;

/**
 * A checkable shopping list row. Checking or unchecking it is written into the shared
 * modifications and reported to the listener.
 */
public class ShoppingListsViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

    public interface Listener {
        void onSelectionChanged();
    }

    private final MultipleShoppingListModifications modifications;
    private final Listener listener;
    private final CheckBox checkBox;
    private ShoppingList shoppingList;

    public ShoppingListsViewHolder(ViewGroup parent, MultipleShoppingListModifications modifications, Listener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_shopping_list_option, parent, false));
        this.modifications = modifications;
        this.listener = listener;
        checkBox = (CheckBox) itemView;
    }

    public void bind(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
        checkBox.setText(shoppingList.getName());
        // The change listener is detached while the state is set from the modifications. Otherwise
        // a recycled row would fire onCheckedChanged, writing the same value back and notifying
        // the listener without any user change.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(modifications.isSelected(shoppingList));
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes before notifying, so the listener already sees the new selection.
        modifications.setSelected(shoppingList, isChecked);
        listener.onSelectionChanged();
    }
}
