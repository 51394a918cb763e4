/*
 * Extends the mini cart row with a price difference highlight, coloured by the store
 * configuration. super.bind runs first, and the highlight is then shown only for in-stock SKUs
 * whose showPriceDiffPercentage is true.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import app.store.StoreConfig;

public class MinicartPriceHolder extends MinicartItemHolder {
    protected final TextView priceHighlight;

    MinicartPriceHolder(ViewGroup parent, MinicartActionListener listener) {
        super(parent, listener);
        priceHighlight = itemView.findViewById(R.id.minicartPriceHighlight);

        StoreConfig.getComponent().applyTextColors(priceHighlight);
    }

    @Override
    public void bind(Sku sku) {
        super.bind(sku);

        // Both other branches hide the highlight, so a reused row never keeps a stale percentage.
        if (sku.hasStock()) {
            if (sku.showPriceDiffPercentage()) {
                priceHighlight.setText(sku.getPriceDiffPercentageFormatted(itemView.getContext()));
                priceHighlight.setVisibility(View.VISIBLE);
            } else {
                priceHighlight.setVisibility(View.GONE);
            }
        } else {
            priceHighlight.setVisibility(View.GONE);
        }
    }
}
