/*
 * Gives CartelView the toolbar cart icon and the shared cartel background colour. It also exposes
 * showMessage as a public way to call the inherited show(), which takes no text here.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mercaldas.android.vtex.R;

/**
 * Tells that products or lists went into the cart.
 */
public class CartCartelMessage extends CartelView {

    public CartCartelMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showMessage() {
        show();
    }

    @Override
    public int getIcon() {
        return R.drawable.icn_cart_toolbar;
    }

    @Override
    public int getBackgroundResource() {
        return R.color.cartelBackground;
    }
}
