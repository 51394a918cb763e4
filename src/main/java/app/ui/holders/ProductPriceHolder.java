/*
 * Adds a promotion text label, a pair of tax indicators and a rule for the price highlight on top
 * of ProductQuantityViewHolder's binding. After super.bind, the label shows only when the main SKU
 * has active promotions and a label promotion and no price difference percentage, so the label and
 * the percentage never appear together. Both tax indicators show when the restored store enables
 * products without taxes and the product has a no-taxes promotion, and then a visible price
 * highlight is hidden.
 */
package app.ui.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import app.contracts.ProductPricing;

public class ProductPriceHolder extends ProductQuantityViewHolder {
    private final TextView labelView;
    private final View taxesIndicator;
    private final View noTaxesIndicator;
    private final View priceHighlightView;

    public ProductPriceHolder(Context context, View view, ProductPricing adapterCallback) {
        super(context, view, adapterCallback);

        labelView = view.findViewById(R.id.product_item_text_label);
        taxesIndicator = view.findViewById(R.id.product_page_price_with_taxes_indicator);
        noTaxesIndicator = view.findViewById(R.id.product_page_price_without_taxes_indicator);
        // This is the same view id that the base class binds as its price highlight, so this
        // checks the state the parent just set.
        priceHighlightView = view.findViewById(R.id.productPriceHighlight);
    }

    @Override
    public void bind(int position, Product product) {
        super.bind(position, product);

        Sku mainSku =  product.getMainSku();

        if (mainSku.hasActivePromotions() && mainSku.hasLabelPromotion() && !mainSku.showPriceDiffPercentage()) {
            labelView.setText(mainSku.getLabelName().trim());
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }

        // A null store hides both indicators.
        Store store = Store.restore(context);
        boolean hasWithoutTaxes = null != store && store.isProductsWithoutTaxesEnabled() && product.hasNoTaxesPromotion();

        taxesIndicator.setVisibility(hasWithoutTaxes ? View.VISIBLE : View.GONE);
        noTaxesIndicator.setVisibility(hasWithoutTaxes ? View.VISIBLE : View.GONE);

        // The highlight is hidden only when it was visible and the tax indicators are showing;
        // otherwise it is left as the parent bound it.
        if (priceHighlightView.getVisibility() == View.VISIBLE) {
            if (hasWithoutTaxes) {
                priceHighlightView.setVisibility(View.GONE);
            }
        }
    }
}
