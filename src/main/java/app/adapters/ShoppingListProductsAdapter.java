/*
 * Lists shopping-list products and supports a selection mode. A long press enters selection mode,
 * tells the listener to refresh, rebinds every row to show its marker, and selects the pressed
 * product. From then on, taps toggle selection instead of reporting the product as added.
 * selectedProducts is shared by the adapter and all holders, and clearSelection,
 * removeSelectedProducts and enableSelectionMode change it from outside.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contracts.ProductActions;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NotifyDataSetChanged")
public class ShoppingListProductsAdapter extends RecyclerView.Adapter<ShoppingListProductsAdapter.ProductViewHolder> {

    /**
     * Held by reference from setProducts, so removing selected products also changes the caller's
     * list.
     */
    private List<Product> products = new ArrayList<>();
    private final List<Product> selectedProducts = new ArrayList<>();

    private final Context context;
    /**
     * Decides whether taps add products or toggle selection, and whether bind shows the selection
     * marker.
     */
    private boolean selectionMode;
    private ProductActions listener;

    public ShoppingListProductsAdapter(Context context) {
        this.context = context;
        selectionMode = false;
    }

    public void setProducts(List<Product> products) {
        this.products = products;

        notifyDataSetChanged();
    }

    public void setListener(ProductActions listener) {
        this.listener = listener;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        holder.bind(products.get(position));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Leaves selection mode entirely, and the rebind hides every marker.
     */
    public void clearSelection() {
        selectionMode = false;

        selectedProducts.clear();

        notifyDataSetChanged();
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Product> getSelectedProducts() {
        return selectedProducts;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Removes every product equal to a selected one, then empties the selection; with nothing
     * selected, no rebind happens.
     */
    public void removeSelectedProducts() {
        if (selectedProducts.isEmpty()) {
            return;
        }

        products.removeAll(selectedProducts);

        selectedProducts.clear();

        notifyDataSetChanged();
    }

    /**
     * Acts as a select-all toggle and leaves selectionMode unchanged: with 3 products and 3
     * selected, the selection ends empty; with 2 of 3 selected, all 3 become selected.
     */
    public void enableSelectionMode() {
        int selectedProductsCount = selectedProducts.size();

        selectedProducts.clear();

        if (selectedProductsCount != products.size()) {
            selectedProducts.addAll(products);
        }

        notifyDataSetChanged();
    }

    /**
     * An inner class, so it can read and change the adapter's selection state and context
     * directly.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView priceView;
        private final TextView listPriceView;
        private final TextView unitPriceView;
        private final TextView brandView;
        private final TextView countView;
        private final ImageView imageView;
        private final ImageView selectionView;
        /**
         * The product last bound, read by the click handlers.
         */
        private Product product;

        private ProductViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_list_product_item, parent, false));

            titleView = itemView.findViewById(R.id.shopping_list_product_item_title);
            priceView = itemView.findViewById(R.id.shopping_list_product_item_product_price);
            listPriceView = itemView.findViewById(R.id.shopping_list_product_item_list_price);
            unitPriceView = itemView.findViewById(R.id.shopping_list_product_item_price_by_unit);
            brandView = itemView.findViewById(R.id.shopping_list_product_item_brand);
            countView = itemView.findViewById(R.id.shopping_list_product_item_count);
            imageView = itemView.findViewById(R.id.shopping_list_product_item_image);
            selectionView = itemView.findViewById(R.id.shopping_list_product_item_selection_view);

            itemView.setOnLongClickListener(this::onLongClick);
            itemView.setOnClickListener(this::onClick);
        }

        private void select() {
            selectedProducts.add(product);

            selectionView.setActivated(true);
        }

        private void deselect() {
            selectedProducts.remove(product);

            selectionView.setActivated(false);
        }

        /**
         * The rebind is requested before select() marks this row, but select adds the product to
         * selectedProducts at once, so the later bind keeps the row marked. Returning true
         * consumes the long press, so no click follows.
         */
        private boolean onLongClick(View view) {
            if (!selectionMode) {
                listener.onProductsRefresh();

                selectionMode = true;

                notifyDataSetChanged();

                select();
            }

            return true;
        }

        private void showUnitPrice(String unitPrice) {
            unitPriceView.setText(context.getString(R.string.product_price_by_unit, unitPrice));
        }

        private void onClick(View view) {
            if (!selectionMode) {
                listener.onProductAdded(product);
            } else if (selectedProducts.contains(product)) {
                deselect();
            } else {
                select();
            }
        }

        private void bind(Product product) {
            this.product = product;

            // Only the first SKU's prices and quantity are shown.
            Sku sku = product.getSku(0);

            titleView.setText(product.getName());
            // Prices arrive through callbacks that set the text on the views.
            sku.getBestPriceFormatted(priceView::setText);

            // The strike-through is added only when the list price is shown; otherwise the view is
            // hidden below.
            if (sku.showListPrice()) {
                listPriceView.setPaintFlags(listPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                sku.getListPriceFormatted(listPriceView::setText);
            }

            listPriceView.setVisibility(sku.showListPrice() ? View.VISIBLE : View.GONE);

            if (sku.showPriceByUnit()) {
                sku.getPriceByUnitFormatted(this::showUnitPrice);
            }

            unitPriceView.setVisibility(sku.showPriceByUnit() ? View.VISIBLE : View.GONE);

            brandView.setText(product.getBrand());
            countView.setText(context.getString(R.string.product_counter, sku.getIntegerDisplayableQuantity(sku.getSelectedQuantity())));

            Picasso.with(context).load(product.getImage()).into(imageView);

            // The marker is shown only in selection mode, activated when this product is selected.
            if (!selectionMode) {
                selectionView.setVisibility(View.GONE);
            } else {
                selectionView.setVisibility(View.VISIBLE);
                selectionView.setActivated(selectedProducts.contains(product));
            }
        }
    }
}
