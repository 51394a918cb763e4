/*
 * Gives CartelView the coupons icon and the same cartel background colour as the cart banner.
 * Unlike CartCartelMessage, it adds no showMessage method of its own.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mercaldas.android.vtex.R;

/**
 * Tells that coupons were activated or deactivated.
 */
public class CouponsCartelMessage extends CartelView {

    public CouponsCartelMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getIcon() {
        return R.drawable.icn_coupons;
    }

    @Override
    public int getBackgroundResource() {
        return R.color.cartelBackground;
    }
}
