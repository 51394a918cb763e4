/*
 * Extends ProductImageLayout with a price highlight label that is tinted from StoreConfig at
 * construction and shown only when it has text.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

import org.apache.commons.lang3.StringUtils;

import app.store.StoreConfig;

public class ProductDetailLayout extends ProductImageLayout {

    /**
     * Java runs field initializers after the superclass constructor returns, so this lookup sees
     * the views the superclass set up and is ready before the constructor body applies the colors.
     */
    private final TextView priceHighlightView = (TextView) findViewById(R.id.currentProductPriceHighlight);

    public ProductDetailLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductDetailLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        StoreConfig.getComponent().applyTextColors(priceHighlightView);
    }

    @Override
    public void setHighlightTextViewText(String text) {
        // Null or empty text hides the label entirely instead of showing an empty line.
        if(StringUtils.isEmpty(text)) {
            priceHighlightView.setVisibility(GONE);
        } else {
            priceHighlightView.setText(text);
            priceHighlightView.setVisibility(VISIBLE);
        }
    }
}
