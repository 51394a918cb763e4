/*
 * Backs the mini cart list with a private copy of the SKUs, so removals and refreshes change only
 * this copy and the singleton Cart, not the caller's list. Every row is a MinicartPromoHolder, and
 * all rows share one action listener.
 */
package app.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.MinicartItemHolder;
import app.ui.holders.MinicartPromoHolder;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Sku;

import java.util.ArrayList;
import java.util.List;

/**
 * The mini cart rows, one per cart SKU. The adapter keeps its own copy of the list; removing a row
 * removes its SKU from the cart.
 */
public class CartItemsAdapter extends RecyclerView.Adapter<MinicartPromoHolder> {

    /**
     * Filled by copying in the constructor and in updateItems, so later changes to the lists
     * passed in do not show here.
     */
    private final List<Sku> items = new ArrayList<>();
    private final MinicartItemHolder.MinicartActionListener listener;
    private final Activity activity;

    public CartItemsAdapter(Activity activity, List<Sku> items, MinicartItemHolder.MinicartActionListener listener) {
        this.activity = activity;
        this.items.addAll(items);
        this.listener = listener;
    }

    public Sku getItem(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            // The SKU is taken out of the copy first, and its id is then removed from the cart
            // with the activity passed along. Out-of-range positions change nothing.
            Cart.getInstance().removeItem(items.remove(position).getId(), activity);
            notifyItemRemoved(position);
        }
    }

    public void updateItems(List<Sku> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MinicartPromoHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public MinicartPromoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MinicartPromoHolder(parent, listener);
    }
}
