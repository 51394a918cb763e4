/*
 * Shows a fixed copy of the given SKUs in a RecyclerView, one SkuViewHolder per row; nothing here
 * changes the list after construction.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.SkuViewHolder;

import com.dalnetia.vtex.models.Sku;

import java.util.ArrayList;
import java.util.List;

public class SkuAdapter extends RecyclerView.Adapter<SkuViewHolder> {

    private final List<Sku> skus = new ArrayList<>();

    /**
     * Copies the list, so the caller's later edits do not reach the adapter.
     */
    public SkuAdapter(List<Sku> skus) {
        this.skus.addAll(skus);
    }

    @Override
    public int getItemCount() {
        return skus.size();
    }

    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position) {
        Sku sku = skus.get(position);
        holder.bind(sku);
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SkuViewHolder(parent);
    }
}
