/*
 * Shows a fixed list of custom categories, copied once into the adapter, with every holder sharing
 * one listener and the same compact setting.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.CustomCategoryViewHolder;
import com.dalnetia.vtex.models.CustomCategory;

import java.util.ArrayList;
import java.util.List;

public class CustomCategoryAdapter extends RecyclerView.Adapter<CustomCategoryViewHolder> {

    private final List<CustomCategory> items = new ArrayList<>();
    private final CustomCategoryViewHolder.CustomCategoryListener listener;
    /**
     * Fixed for the adapter's life; each holder receives it once, when created, rather than on
     * each bind.
     */
    private final boolean compact;

    public CustomCategoryAdapter(List<CustomCategory> items, CustomCategoryViewHolder.CustomCategoryListener listener, boolean compact) {
        // Copying means later edits to the caller's list do not change the rows.
        this.items.addAll(items);

        this.listener = listener;
        this.compact = compact;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CustomCategoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public CustomCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomCategoryViewHolder(parent, listener, compact);
    }
}
