/*
 * Shows one row per shopping list for a single SKU. Every holder shares one
 * MultipleShoppingListModifications built from that SKU and the lists, so changes made in any row
 * collect in the one object that getModifications returns.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.ShoppingListsViewHolder;
import com.dalnetia.vtex.models.MultipleShoppingListModifications;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.ShoppingListModifications;
import com.dalnetia.vtex.models.Sku;

import java.util.List;

public class ShoppingListsAdapter extends RecyclerView.Adapter<ShoppingListsViewHolder> {

    private final MultipleShoppingListModifications modifications;
    /**
     * Kept by reference rather than copied, so the row count follows the caller's list.
     */
    private final List<ShoppingList> shoppingLists;
    private final ShoppingListsViewHolder.Listener listener;

    public ShoppingListsAdapter(ShoppingListsViewHolder.Listener listener, List<ShoppingList> shoppingLists, Sku sku) {
        this.listener = listener;
        this.shoppingLists = shoppingLists;

        modifications = new MultipleShoppingListModifications(sku, shoppingLists);
    }

    @Override
    public int getItemCount() {
        return shoppingLists.size();
    }

    /**
     * Row ids are just positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ShoppingListModifications getModifications() {
        return modifications;
    }

    @Override
    public void onBindViewHolder(ShoppingListsViewHolder holder, int position) {
        holder.bind(shoppingLists.get(position));
    }

    @Override
    public ShoppingListsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same modifications object goes to every holder, whichever row it binds.
        return new ShoppingListsViewHolder(parent, modifications, listener);
    }
}
