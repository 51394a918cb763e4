package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mercaldas.android.vtex.R;

/**
 * Tells which shopping lists a product went into: what happened on the upper line, the lists'
 * names on the lower one.
 */
public class ShoppingCartelMessage extends CartelView {

    public ShoppingCartelMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView.setVisibility(View.GONE);
        textsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getIcon() {
        return R.drawable.icn_lists;
    }

    @Override
    public int getBackgroundResource() {
        return R.color.cartelBackground;
    }
}
