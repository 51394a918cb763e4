/*
 * A single-button CustomAlertDialog with a fixed rating-confirmation text. The cancel button is
 * hidden, so accepting, which only dismisses the dialog, is the one action offered.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.View;

import com.mercaldas.android.vtex.R;

/**
 * Thanks the user once a rating has been sent.
 */
public class ConfirmationDialog extends CustomAlertDialog {

    public ConfirmationDialog(Context context) {
        super(context);
        setDescription(R.string.app_rating_confirmation);
        hideCancelButton();
        setAcceptButton(R.string.accept, this::onAcceptClick);
    }

    private void onAcceptClick(View view) {
        dismiss();
    }
}
