/*
 * Drawer row that runs the base class binding and then shows the name in bold.
 */
package app.ui.holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.vtex.models.DrawerItem;
import com.mercaldas.android.vtex.R;

public class DrawerItemViewHolder extends DrawerItemBaseViewHolder {

    private TextView nameText;

    public DrawerItemViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.textViewName);
    }

    @Override
    public void bind(DrawerItem item) {
        super.bind(item);
        // A null typeface keeps the current font family and applies only the bold style.
        nameText.setTypeface(null, Typeface.BOLD);
    }

}
