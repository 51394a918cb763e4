/*
 * Lists products in a RecyclerView using the product_item layout, binding each one with its
 * position and the compact and showDetails flags. Each new holder gets the pricing listener, the
 * favorites menu listener and the section title, plus a callback that reports menu interaction.
 * Through that callback the adapter collapses the menu of the previously active holder whenever
 * another holder opens its menu, so selectedHolder is the only state shared across rows.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contracts.ProductPricing;
import app.contracts.SearchView;
import app.ui.holders.ProductTaxViewHolder;

import com.dalnetia.vtex.models.Product;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductTaxViewHolder> {
    private ArrayList<Product> products;
    private boolean compact;
    private ProductPricing quantityListener;
    private final SearchView favoriteListener;
    private final String sectionTitle;
    /**
     * Last holder whose menu was interacted with; null until the first interaction.
     */
    private ProductTaxViewHolder selectedHolder;
    private boolean showDetails;

    public ProductAdapter(ArrayList<Product> products, boolean compact, String sectionTitle,SearchView favoriteListener, ProductPricing quantityListener,boolean showDetails) {
        this.products = products;
        this.compact = compact;
        this.quantityListener = quantityListener;
        this.sectionTitle = sectionTitle;
        this.favoriteListener = favoriteListener;
        this.showDetails = showDetails;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(ProductTaxViewHolder holder, int position) {
        holder.bind(position, products.get(position), compact,showDetails);
    }

    @Override
    public ProductTaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item, parent, false);
        final ProductTaxViewHolder holder = new ProductTaxViewHolder(v, quantityListener);

        holder.setMenuListener(favoriteListener);
        holder.setParentFragmentTag(sectionTitle);

        // Only one item keeps its menu open at a time.
        holder.setMenuInteractionListener(() -> {
            // Skips collapsing when the same holder reports again, so its own menu stays open.
            if (selectedHolder != null && selectedHolder != holder) {
                selectedHolder.collapseMenu();
            }

            selectedHolder = holder;
        });

        return holder;
    }
}
