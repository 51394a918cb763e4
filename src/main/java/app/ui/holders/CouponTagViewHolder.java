/*
 * Shows one tag filter chip with its name and coupon count, and reports the chip's tag string to a
 * CouponTagListener when an unselected chip is tapped. The tag value "act" is shown with the
 * coupon_tag_all string instead of its raw text.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mercaldas.android.vtex.R;

public class CouponTagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView nameText;
    private final TextView quantityText;

    private final CouponTagListener listener;

    public CouponTagViewHolder(ViewGroup parent, CouponTagListener tagListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_coupon_tag, parent, false));
        listener = tagListener;
        nameText = (TextView) itemView.findViewById(R.id.coupon_tag_name);
        quantityText = (TextView) itemView.findViewById(R.id.coupon_tag_quantity);
        itemView.setOnClickListener(this);
    }

    public void bind(String tag, int count, boolean selected) {
        // Stored on the view so onClick can read back the tag string of the current bind.
        itemView.setTag(tag);
        itemView.setSelected(selected);
        nameText.setText(
                "act".equals(tag)
                        ? itemView.getContext().getString(R.string.coupon_tag_all)
                        : tag
        );
        quantityText.setText(String.valueOf(count));
    }

    /**
     * Changes only the highlight; the view tag from the last bind stays.
     */
    public void setSelectedState(boolean selected) {
        itemView.setSelected(selected);
    }

    @Override
    public void onClick(View v) {
        // Tapping a chip that is already selected does not report it again.
        if (!itemView.isSelected()) {
            listener.onTagSelected((String) itemView.getTag());
        }
    }

    public interface CouponTagListener {
        void onTagSelected(String tag);
    }

}
