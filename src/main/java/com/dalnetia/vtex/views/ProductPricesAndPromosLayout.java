/*
 * Extends ProductPricesView with a promos row and methods to set the list price text and to show
 * or hide the price views as a group. clearPrices and hidePrices act on the same four views: the
 * title footer, the best price, the list price and the promos row.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mercaldas.android.vtex.R;

import app.api.AppUtils;

public class ProductPricesAndPromosLayout extends ProductPricesView {

    /**
     * Resolved after the superclass constructor returns, by looking up the promos row the
     * superclass inflated.
     */
    private View promosLayout = findViewById(R.id.productPricesPromos);

    public ProductPricesAndPromosLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductPricesAndPromosLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPromoText(String text) {

    }

    public void setPriceText(String text) {
        listPriceView.setText(text);
    }

    /**
     * Makes all four views visible again through AppUtils.showView, the counterpart of hidePrices.
     */
    public void clearPrices(){
        AppUtils.showView(titleFooter);
        AppUtils.showView(bestPriceView);
        AppUtils.showView(listPriceView);
        AppUtils.showView(promosLayout);
    }

    public void hidePrices(){
        titleFooter.setVisibility(View.GONE);
        bestPriceView.setVisibility(View.GONE);
        listPriceView.setVisibility(View.GONE);
        promosLayout.setVisibility(View.GONE);
    }

}
