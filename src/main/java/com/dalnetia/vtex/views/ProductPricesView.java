/*
 * Price block for the product page that inflates a layout with best price, list price, unit price,
 * price highlight, promotion label and title footer views. The list price is struck through once
 * at construction and the highlight gets the store's text colours; the remaining methods only set
 * text or visibility.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

import app.store.StoreConfig;

public abstract class ProductPricesView extends LinearLayout {

    private final TextView promotionLabelFooter;
    protected final TextView bestPriceView;
    protected final TextView listPriceView;
    private final TextView priceHighlight;
    protected final TextView titleFooter;
    private final TextView unitPriceView;

    protected ProductPricesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected ProductPricesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.product_prices_and_promos, this);

        bestPriceView = findViewById(R.id.product_prices_and_promos_best_price);
        listPriceView = findViewById(R.id.product_prices_and_promos_list_price);

        promotionLabelFooter = findViewById(R.id.product_page_promotion_label_footer);

        priceHighlight = findViewById(R.id.product_prices_and_promos_price_highlight);

        titleFooter = findViewById(R.id.productTitleFooter);

        unitPriceView = findViewById(R.id.product_prices_and_promos_price_by_unit);

        // Set once here; no method in this class clears the strike-through.
        listPriceView.setPaintFlags(listPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        StoreConfig.getComponent().applyTextColors(priceHighlight);
    }

    public void hideListPrice() {
        listPriceView.setVisibility(GONE);
    }

    public void hidePromotionLabel() {
        // Hides the price highlight, not the footer label that showPromotionLabel fills, so the
        // two calls act on different views.
        priceHighlight.setVisibility(GONE);
    }

    public void hideUnitPrice() {
        unitPriceView.setVisibility(GONE);
    }

    public void showPromotionLabel(String fragment) {
        // The text is trimmed, so fragment must not be null.
        promotionLabelFooter.setText(fragment.trim());
        promotionLabelFooter.setVisibility(VISIBLE);
    }

    public void showUnitPrice(String string) {
        unitPriceView.setText(string);
        unitPriceView.setVisibility(VISIBLE);
    }

    public void setProductBestPriceText(String bestPrice) {
        // Only sets text; visibility is left as the layout defines it.
        bestPriceView.setText(bestPrice);
    }

    public void setProductTitleFooterText(String text) {
        titleFooter.setText(text);
    }
}
