/*
 * Shows a cartel message after a repeated order: setResult maps the outcome to one of three texts,
 * while the icon and background stay the same for every outcome.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.mercaldas.android.vtex.R;

/**
 * Tells how much of a repeated order went into the cart.
 */
public class RepeatOrderCartelMessage extends CartelView {

    /**
     * The outcomes are that every item was added, every item was missing, or some items were
     * missing.
     */
    public enum RepeatOrderStatus {
        ALL_ADDED,
        ALL_MISSING,
        ANY_MISSING
    }

    public RepeatOrderCartelMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResult(RepeatOrderStatus status) {
        // Each of the three statuses has its own case and string resource.
        switch (status) {
            case ALL_ADDED:
                setText(R.string.repeat_order_all_added);
                break;
            case ALL_MISSING:
                setText(R.string.repeat_order_all_missing);
                break;
            case ANY_MISSING:
                setText(R.string.repeat_order_any_missing);
                break;
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.icn_check_green;
    }

    @Override
    public int getBackgroundResource() {
        return R.color.cartelBackground;
    }
}
