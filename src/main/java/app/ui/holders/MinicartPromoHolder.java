/*
 * Further extends the price row with a promotion label and a pair of tax indicators. After the
 * parent binds, the label shows whenever the SKU has a label promotion, without the feature flag
 * and active-promotion checks the base class applies. Both indicators show when the restored store
 * enables products without taxes and the SKU has a no-taxes promotion; in that case the inherited
 * price highlight is hidden.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

public class MinicartPromoHolder extends MinicartPriceHolder {
    private final TextView promotionLabel2;
    private final View taxesIndicator;
    private final View noTaxesIndicator;

    public MinicartPromoHolder(ViewGroup parent, MinicartItemHolder.MinicartActionListener listener) {
        super(parent, listener);

        // This is the same view id as the base class's promotionLabel, so it sets the same view
        // again after super.bind, and this result is what shows.
        promotionLabel2 = itemView.findViewById(R.id.minicart_item_label_promotion);

        taxesIndicator = itemView.findViewById(R.id.product_page_price_with_taxes_indicator);
        noTaxesIndicator = itemView.findViewById(R.id.product_page_price_without_taxes_indicator);
    }

    @Override
    public void bind(Sku sku) {
        super.bind(sku);

        if (sku.hasLabelPromotion()) {
            promotionLabel2.setText(sku.getLabelName().trim());
            promotionLabel2.setVisibility(View.VISIBLE);
        } else {
            promotionLabel2.setVisibility(View.GONE);
        }

        // A null store hides both indicators.
        Store store = Store.restore(itemView.getContext());
        boolean hasWithoutTaxes = null != store && store.isProductsWithoutTaxesEnabled() && sku.hasNoTaxesPromotion();

        taxesIndicator.setVisibility(hasWithoutTaxes ? View.VISIBLE : View.GONE);
        noTaxesIndicator.setVisibility(hasWithoutTaxes ? View.VISIBLE : View.GONE);

        // When the indicators show, a visible percentage highlight is hidden so that the two are
        // not shown together.
        if (hasWithoutTaxes) {
            if (priceHighlight.getVisibility() == View.VISIBLE) {
                priceHighlight.setVisibility(View.GONE);
            }
        }
    }
}
