package com.dalnetia.vtex.views;

import android.app.Activity;
import android.view.View;

import com.mercaldas.android.vtex.R;

/**
 * Tells that products of another cart type were left out of the cart: with isRestore, the one
 * product being added; otherwise, some of a batch being added.
 */
public class CartLimitDialog extends CustomAlertDialog {

    public CartLimitDialog(Activity activity, boolean isRestore) {
        super(activity);
        setDescription(isRestore ? R.string.cart_type_limit_restore_message : R.string.cart_type_limit_add_message);
        hideCancelButton();
        setAcceptButton(R.string.accept, this::onAcceptClick);
    }

    private void onAcceptClick(View view) {
        dismiss();
    }
}
