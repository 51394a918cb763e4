/*
 * Feeds drawer items to an AdapterView, reusing recycled row views through a holder stored in each
 * view's tags.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.ui.holders.DrawerItemViewHolder;
import com.dalnetia.vtex.models.DrawerItem;
import com.mercaldas.android.vtex.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private List<DrawerItem> drawerItems;

    public DrawerAdapter(List<DrawerItem> drawerItems) {
        this.drawerItems = drawerItems;
    }

    public void setItems(List<DrawerItem> items) {
        drawerItems = items;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when setItems replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DrawerItemViewHolder holder;

        // A new view gets its holder stored under TAG_VIEW_HOLDER; a recycled view already carries
        // the one made when it was created.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item, parent, false);

            holder = new DrawerItemViewHolder(view);

            view.setTag(R.id.TAG_VIEW_HOLDER, holder);
        } else {
            holder = (DrawerItemViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
        }

        // Position and fragmentTag are rewritten on every call, so a recycled view carries the
        // values of the row it now shows.
        view.setTag(R.id.TAG_ADAPTER_POSITION, position);
        view.setTag(R.id.TAG_ADAPTER_ITEM, drawerItems.get(position).fragmentTag);

        holder.bind(drawerItems.get(position));

        return view;
    }
}
