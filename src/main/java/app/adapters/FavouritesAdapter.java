/*
 * Feeds a grid of product cards, creating one ProductPriceHolder per inflated view and storing it
 * in the view's tag so that recycled views reuse it. Each card's floating menu reports when it is
 * used. The adapter remembers the last such card and collapses the one before it, so at most one
 * menu stays open. isClickIgnored lets the grid's click handling close an open menu instead of
 * acting on the tap.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.contracts.ProductPricing;
import app.contracts.SearchView;
import app.ui.holders.ProductPriceHolder;

import com.dalnetia.vtex.models.Product;
import com.mercaldas.android.vtex.R;

import java.util.List;

/**
 * Product cards for a grid. Each card's view carries its product's index under TAG_ADAPTER_ITEM.
 * The list is held by reference; only one card keeps its menu open at a time.
 */
public class FavouritesAdapter extends BaseAdapter {

    private final Activity activity;
    private List<Product> products;
    private final SearchView listener;
    private final ProductPricing pricing;
    private String source;
    /**
     * The card whose menu was used last. The interaction callback sets it, and it is not cleared
     * when that menu closes.
     */
    private ProductPriceHolder openMenuHolder;

    public FavouritesAdapter(Activity activity, List<Product> products, SearchView listener, ProductPricing pricing) {
        this.activity = activity;
        this.products = products;
        this.listener = listener;
        this.pricing = pricing;
    }

    public void setItems(List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    public void setProducts(List<Product> products) {
        setItems(products);
    }

    /**
     * The tag of the screen showing the grid, handed to each card's menu.
     */
    public void setSource(String source) {
        // The value reaches a holder only when its view is inflated, so cards made before this
        // call keep the old value.
        this.source = source;
    }

    /**
     * A tap on a card whose menu is open only closes the menu.
     */
    public boolean isClickIgnored(View view) {
        Object holder = view.getTag(R.id.TAG_VIEW_HOLDER);
        if (holder instanceof ProductPriceHolder && ((ProductPriceHolder) holder).isMenuOpen()) {
            ((ProductPriceHolder) holder).collapseMenu();
            return true;
        }
        return false;
    }

    public boolean handlesClick(View view) {
        return isClickIgnored(view);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ProductPriceHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.product_grid_item, parent, false);
            final ProductPriceHolder newHolder = new ProductPriceHolder(activity, view, pricing);
            newHolder.setMenuListener(listener);
            newHolder.setParentFragmentTag(source);
            newHolder.setMenuInteractionListener(() -> {
                // The callback is bound to its own holder, and that holder stays with the view
                // through recycling.
                if (openMenuHolder != null && openMenuHolder != newHolder) {
                    openMenuHolder.collapseMenu();
                }
                openMenuHolder = newHolder;
            });
            view.setTag(R.id.TAG_VIEW_HOLDER, newHolder);
            holder = newHolder;
        } else {
            holder = (ProductPriceHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
        }

        // Set on every call because a recycled view may have held another position.
        view.setTag(R.id.TAG_ADAPTER_ITEM, position);
        holder.bind(position, products.get(position));
        return view;
    }
}
