/*
 * Supplies SelectorItem rows to a list-style widget through BaseAdapter, reusing a row view when
 * the widget passes one back. The view holder is stored on the row under one tag key, and the
 * row's current position under another.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.ui.holders.SelectorViewHolder;

import com.dalnetia.vtex.models.SelectorItem;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.List;

public class SelectorAdapter extends BaseAdapter {

  private final List<SelectorItem> items = new ArrayList<>();

  /**
   * Copies the items, so later changes to the caller's list are not seen.
   */
  public SelectorAdapter(List<SelectorItem> items) {
    this.items.addAll(items);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    Context context = parent.getContext();
    SelectorViewHolder viewHolder;
    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.selector_item, parent, false);
      viewHolder = new SelectorViewHolder(view);
      view.setTag(R.id.TAG_VIEW_HOLDER, viewHolder);
    } else {
      viewHolder = (SelectorViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
    }
    // Set on every call, since a reused row may have shown a different position.
    view.setTag(R.id.TAG_ADAPTER_ITEM, position);
    viewHolder.bind(items.get(position));
    return view;
  }
}
