/*
 * Order product row that adds tax indicators and hides a footer while the quantity stepper is
 * showing. bind first lets the parent fill the row, then decides on the tax indicators and may
 * hide the price highlight the parent set.
 */
package app.ui.holders;

import android.view.View;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import app.contracts.ProductPricing;

public class ProductTaxViewHolder extends OrderProductViewHolder {

    private final View taxesIndicator;
    private final View noTaxesIndicator;
    private final View footer;

    public ProductTaxViewHolder(View itemView, ProductPricing listener) {
        super(itemView, listener);

        footer = itemView.findViewById(R.id.productItemFooter);
        taxesIndicator = itemView.findViewById(R.id.product_page_price_with_taxes_indicator);
        noTaxesIndicator = itemView.findViewById(R.id.product_page_price_without_taxes_indicator);
    }

    @Override
    public void bind(int position, Product product, boolean selectable, boolean allowMultiTap) {
        super.bind(position, product, selectable, allowMultiTap);
        Store store = Store.restore(itemView.getContext());
        boolean showNoTaxes = false;
        // Indicators appear only when a stored Store exists, has products without taxes enabled,
        // and the product has a no-taxes promotion. Both indicators are shown or hidden together.
        if(store != null && store.isProductsWithoutTaxesEnabled() && product.hasNoTaxesPromotion()) {
            showNoTaxes = true;
        }
        taxesIndicator.setVisibility(showNoTaxes ? View.VISIBLE : View.GONE);
        noTaxesIndicator.setVisibility(showNoTaxes ? View.VISIBLE : View.GONE);
        if(priceHighlight.getVisibility() == View.VISIBLE && showNoTaxes) { //if both exist we can hide the highlight
            priceHighlight.setVisibility(View.GONE);
        }
    }

    @Override
    public void updatePurchasedCount(boolean selectable, int quantity) {
        super.updatePurchasedCount(selectable, quantity);
        // Uses the same condition the parent uses to show its order quantity area, so after this
        // call the footer is hidden exactly when that area is visible.
        footer.setVisibility(quantity > 0 && selectable ? View.GONE : View.VISIBLE);
    }
}
