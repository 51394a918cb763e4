/*
 * Shows shopping lists with a checked state taken from selectedPositions, and acts as each row
 * holder's own listener, so every pick first updates that set and then reaches the outer listener.
 * In single-select mode the set holds at most one position. In multi-select mode positions only
 * accumulate, and picking one already held keeps it picked.
 */
package adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.SingleShoppingListViewHolder;

import com.dalnetia.vtex.models.ShoppingList;

import java.util.ArrayList;
import java.util.List;

/**
 * Shopping lists to pick from. Without multi-select, picking a list unpicks the one picked
 * before. Every pick is passed on to the listener with its position.
 */
public class SingleShoppingListAdapter extends RecyclerView.Adapter<SingleShoppingListViewHolder>
        implements SingleShoppingListViewHolder.Listener {

    private final List<ShoppingList> shoppingLists;
    private final boolean isMultiSelect;
    private final SingleShoppingListViewHolder.Listener listener;
    /**
     * Positions are kept rather than lists, so a mark belongs to whichever list sits at that
     * index.
     */
    private final List<Integer> selectedPositions = new ArrayList<>();

    public SingleShoppingListAdapter(List<ShoppingList> shoppingLists, boolean isMultiSelect,
                                     SingleShoppingListViewHolder.Listener listener) {
        this.shoppingLists = shoppingLists;
        this.isMultiSelect = isMultiSelect;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return shoppingLists.size();
    }

    @Override
    public void onBindViewHolder(SingleShoppingListViewHolder holder, int position) {
        holder.bind(shoppingLists.get(position), selectedPositions.contains(position));
    }

    @Override
    public SingleShoppingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleShoppingListViewHolder(parent, this);
    }

    @Override
    public void onListSelected(int position) {
        // Ignoring NO_POSITION keeps -1 out of the set and away from the outer listener.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (!isMultiSelect) {
            // The old rows are notified before the clear but rebind later, after the set is
            // emptied, so they show unchecked.
            for (Integer previous : selectedPositions) {
                notifyItemChanged(previous);
            }
            selectedPositions.clear();
        }
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
        listener.onListSelected(position);
    }
}
