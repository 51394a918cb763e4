/*
 * Shows a custom category either as a text tile or as an image tile whose height is derived from
 * the screen width. The two ratios come from the StoreConfig component, with a different pair of
 * getters for grid and list layouts. bind stores the category as the view's tag, and a tap reports
 * that category to the listener.
 */
package app.ui.holders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.store.StoreConfig;

import com.dalnetia.vtex.models.CustomCategory;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

public class CustomCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView nameText;
    private final ImageView imageView;

    private final CustomCategoryListener listener;

    private final float widthRatio;
    private final float heightRatio;
    private final int layoutHeight;

    public CustomCategoryViewHolder(ViewGroup parent,
                                    CustomCategoryViewHolder.CustomCategoryListener categoryListener,
                                    boolean grid) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_custom_category, parent, false));
        itemView.setOnClickListener(this);
        listener = categoryListener;
        nameText = (TextView) itemView.findViewById(R.id.customCategoryName);
        imageView = (ImageView) itemView.findViewById(R.id.customCategoryImage);
        // Read right after inflation and before any bind changes it, so it holds the layout's
        // original height for text tiles to restore.
        layoutHeight = itemView.getLayoutParams().height;
        // Fixed for the life of the holder; the grid flag picks which pair of config values scales
        // the tiles.
        widthRatio = grid ? StoreConfig.getComponent().getOffset() : StoreConfig.getComponent().getResultCount();
        heightRatio = grid ? StoreConfig.getComponent().getRetries() : StoreConfig.getComponent().getTotalCount();
    }

    public void bind(CustomCategory category) {
        itemView.setTag(category);
        if (AppUtils.isBlank(category.getImageUrl())) {
            imageView.setVisibility(View.GONE);
            itemView.getLayoutParams().height = layoutHeight;
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(category.getName());
        } else {
            nameText.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) itemView.getContext()
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            // Screen width in pixels divided by widthRatio gives the tile width, and heightRatio
            // scales that to the height. For example, 1080 pixels with ratios 2 and 0.5 gives a
            // width of 540 and a height of 270. Only the height is applied, truncated to an int.
            float width = (metrics.widthPixels / widthRatio);
            float height = width * heightRatio;
            // Only image tiles set an explicit height; text-only tiles use the height the
            // layout was inflated with.
            itemView.getLayoutParams().height = (int) height;
            Picasso.with(itemView.getContext())
                    .load(category.getImageUrl())
                    .into(imageView);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view is itemView, so its tag is the category from the last bind.
        listener.onCategoryClick((CustomCategory) view.getTag());
    }

    public interface CustomCategoryListener {
        void onCategoryClick(CustomCategory category);
    }

}
