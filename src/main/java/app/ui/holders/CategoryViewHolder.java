/*
 * Inflates a category row whose root view is a TextView, shows a category's name in it and reports
 * taps to an OnCategoryClickListener. bind stores the category as the row's view tag and onClick
 * reads that tag back, so a row must be bound before it is tapped.
 */
package app.ui.holders;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Category;
import com.mercaldas.android.vtex.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface OnCategoryClickListener {
        void onCategoryClick(Category category);
    }

    private final OnCategoryClickListener listener;

    public CategoryViewHolder(ViewGroup parent, OnCategoryClickListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_category, parent, false));
        itemView.setOnClickListener(this);
        this.listener = listener;
    }

    public void bind(Category category) {
        itemView.setTag(category);
        // The cast requires the inflated layout's root view to be a TextView.
        TextView categoryTextView = (TextView)itemView;
        categoryTextView.setText(category.getName());
        if(category.isSubCategory()) {
            Drawable[] drawables = categoryTextView.getCompoundDrawables();
            // Index 0 of the compound drawables is the left one, so subcategories drop it and keep
            // the top, right and bottom drawables.
            categoryTextView.setCompoundDrawables(null, drawables[1], drawables[2], drawables[3]);
        }
    }

    @Override
    public void onClick(View v) {
        listener.onCategoryClick((Category) v.getTag());
    }
}
