package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Both constructors pass straight through; its behaviour is that of ProductItemPricesView.
 */
public class ProductItemPricesLayout extends ProductItemPricesView {

    public ProductItemPricesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductItemPricesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
