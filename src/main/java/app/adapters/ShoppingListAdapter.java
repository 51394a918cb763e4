/*
 * Lists shopping lists and supports a selection mode in which rows are marked for bulk actions.
 * The inner holder class reads and changes the adapter's selectedLists and selectionMode directly,
 * and most changes end in a full refresh so every row redraws its icons. Outside selection mode a
 * row tap loads the list and a cart tap updates it through the listener. A long press or an icon
 * tap enters selection mode, after which taps toggle a row in or out of selectedLists;
 * clearSelection leaves the mode.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contracts.ShoppingListListener;

import com.dalnetia.vtex.models.ShoppingList;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning for the full refreshes this adapter uses after every change.
 */
@SuppressLint("NotifyDataSetChanged")
public class ShoppingListAdapter extends RecyclerView.Adapter<ShoppingListAdapter.ShoppingListViewHolder> {

    private final List<ShoppingList> shoppingLists = new ArrayList<>();
    private final List<ShoppingList> selectedLists = new ArrayList<>();
    private final ShoppingListListener listener;
    private boolean selectionMode;

    public ShoppingListAdapter(ShoppingListListener listener) {
        this.listener = listener;
        this.selectionMode = false;
    }

    @Override
    public int getItemCount() {
        return shoppingLists.size();
    }

    public void addList(ShoppingList list) {
        shoppingLists.add(list);
        notifyDataSetChanged();
    }

    public void removeSelectedLists() {
        if (selectedLists.size() == 0) {
            return;
        }
        // Removal goes by ShoppingList equals, so every stored list equal to a selected one is
        // dropped.
        shoppingLists.removeAll(selectedLists);
        selectedLists.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectionMode = false;
        selectedLists.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so it changes as rows are selected.
     */
    public List<ShoppingList> getSelectedLists() {
        return selectedLists;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onBindViewHolder(ShoppingListViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ShoppingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShoppingListAdapter.ShoppingListViewHolder(parent);
    }

    public void setLists(List<ShoppingList> lists) {
        shoppingLists.clear();
        shoppingLists.addAll(lists);
        notifyDataSetChanged();
    }

    // Selects every list, or clears the selection when all are already selected.
    public void toggleSelectAll() {
        // With 3 lists and 3 selected the selection is emptied; with 3 lists and 2 selected all 3
        // become selected. Selection mode itself is not changed here.
        int selectedCount = selectedLists.size();
        selectedLists.clear();
        if (selectedCount != shoppingLists.size()) {
            selectedLists.addAll(shoppingLists);
        }
        notifyDataSetChanged();
    }

    public class ShoppingListViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView icon;
        private final ImageView selectedIcon;
        private final ImageView cartIcon;
        protected final TextView quantity;
        /**
         * Set in bind each time the holder is reused, so the click handlers act on the list
         * currently shown.
         */
        public ShoppingList shoppingList;

        ShoppingListViewHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.shopping_list_item, viewGroup, false));
            title = itemView.findViewById(R.id.shopping_list_item_title);
            icon = itemView.findViewById(R.id.shopping_list_item_icon);
            selectedIcon = itemView.findViewById(R.id.shopping_list_selected_icon);
            cartIcon = itemView.findViewById(R.id.shopping_list_cart_icon);
            quantity = itemView.findViewById(R.id.shopping_list_item_quantity);
            itemView.setOnLongClickListener(this::onLongClick);
            itemView.setOnClickListener(this::onItemClick);
            icon.setOnClickListener(this::onIconClick);
            cartIcon.setOnClickListener(this::onCartClick);
        }

        private boolean onLongClick(View view) {
            if (!selectionMode) {
                enterSelectionMode();
                selectItem();
            }
            // Returning true consumes the long press so it does not also count as a normal click.
            return true;
        }

        private void onItemClick(View view) {
            if (!selectionMode) {
                listener.onShoppingListLoaded(shoppingList);
                return;
            }
            // In selection mode a tap toggles the row.
            if (selectedLists.contains(shoppingList)) {
                deselectItem();
            }else {
                selectItem();
            }
        }

        private void onIconClick(View view) {
            enterSelectionMode();
        }

        private void onCartClick(View view) {
            if (!selectionMode) {
                listener.onShoppingListUpdated(shoppingList);
                return;
            }
            // In selection mode the cart acts like a tap on the row, toggling its selection.
            itemView.performClick();
        }

        private void selectItem() {
            selectedIcon.setActivated(true);
            selectedLists.add(shoppingList);
        }

        private void deselectItem() {
            selectedIcon.setActivated(false);
            selectedLists.remove(shoppingList);
        }

        private void enterSelectionMode() {
            // The listener hears of the mode change before all rows are redrawn with the check
            // mark in place of the normal icon.
            listener.onRefresh();
            selectionMode = true;
            notifyDataSetChanged();
        }

        protected void bind(int position) {
            shoppingList = shoppingLists.get(position);
            title.setText(shoppingList.getName());
            // The check mark is lit only in selection mode, and only for lists in selectedLists.
            selectedIcon.setActivated(selectionMode && selectedLists.contains(shoppingList));
            cartIcon.setActivated(!selectionMode);
            icon.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // getQuantityString picks the plural form from the SKU count and formats that same
            // count into the text.
            int quantity = shoppingList.getSkusList().size();
            this.quantity.setText(itemView.getContext().getResources()
                    .getQuantityString(R.plurals.text_list_item_quantity, quantity, quantity));
        }
    }
}
