/*
 * A cartel message for favourites: the boolean setter picks the added or removed text, and the
 * overrides supply the favourite icon and the shared cartel background.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mercaldas.android.vtex.R;

/**
 * Tells that a product was added to or removed from the favourites.
 */
public class FavoriteCartelMessage extends CartelView {

    public FavoriteCartelMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True shows the added text and false the removed one.
     */
    public void setText(boolean added) {
        setText(added ? R.string.favorite_added : R.string.favorite_removed);
    }

    @Override
    public int getIcon() {
        return R.drawable.favourite_active;
    }

    @Override
    public int getBackgroundResource() {
        return R.color.cartelBackground;
    }
}
