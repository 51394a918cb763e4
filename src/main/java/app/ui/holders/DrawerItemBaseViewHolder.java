/*
 * Binds a drawer_item row from a DrawerItem: icon, title, capitalisation, text colour, background
 * and two dividers. Every view is set on each bind, including back to a default, so a reused row
 * keeps nothing from the item bound before it.
 */
package app.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.models.DrawerItem;
import com.mercaldas.android.vtex.R;

/**
 * A drawer_item row: icon for the item's state, title, dividers, and the item's own background,
 * text colour and capitalisation where it sets them.
 */
public class DrawerItemBaseViewHolder {

    protected final View itemView;
    private final ImageView iconView;
    private final TextView nameView;
    private final View background;
    private final View divider;
    private final View topDivider;
    private final int defaultTextColor;

    public DrawerItemBaseViewHolder(View itemView) {
        this.itemView = itemView;
        iconView = itemView.findViewById(R.id.imageViewIcon);
        nameView = itemView.findViewById(R.id.textViewName);
        background = itemView.findViewById(R.id.drawerItemBackground);
        divider = itemView.findViewById(R.id.drawerItemDivider);
        topDivider = itemView.findViewById(R.id.drawerItemTopDivider);
        // The layout's own colour, used for items that set no text colour of their own.
        defaultTextColor = nameView.getCurrentTextColor();
    }

    public void bind(DrawerItem item) {
        iconView.setImageResource(item.getIconResId());
        nameView.setText(item.titleResId);
        nameView.setAllCaps(item.isTextAllCapsEnabled());
        // A resource id of 0 means the item sets no colour. The same holds for the background
        // below, which is then cleared.
        nameView.setTextColor(item.getTextColorResId() != 0
                ? ContextCompat.getColor(itemView.getContext(), item.getTextColorResId())
                : defaultTextColor);
        if (item.getBackgroundResId() != 0) {
            background.setBackgroundResource(item.getBackgroundResId());
        } else {
            background.setBackground(null);
        }
        // The bottom divider shows unless the item removes it; the top divider shows only when the
        // item asks for it.
        divider.setVisibility(item.hasToRemoveDivider ? View.GONE : View.VISIBLE);
        topDivider.setVisibility(item.hasToAddItemDivider ? View.VISIBLE : View.GONE);
    }
}
