/*
 * Shows a flat list of categories in a RecyclerView, one row per category, binding each holder to
 * the category at its position and giving every holder the same click listener.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.CategoryViewHolder;
import com.dalnetia.vtex.models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private final List<Category> categories = new ArrayList<>();
    private final CategoryViewHolder.OnCategoryClickListener listener;

    public CategoryAdapter(List<Category> categories, CategoryViewHolder.OnCategoryClickListener listener) {
        // Copying means later additions to or removals from the caller's list do not change the
        // rows.
        this.categories.addAll(categories);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.bind(categories.get(position));
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(parent, listener);
    }
}
