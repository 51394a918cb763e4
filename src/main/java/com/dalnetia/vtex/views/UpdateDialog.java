/*
 * Fixed update prompt built from the custom_update_dialog layout, with title, description and
 * close text taken from resources. The close button dismisses by default; callers set the accept
 * button's text and action with setAcceptButton, and may replace the close action with
 * setCancelListener.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mercaldas.android.vtex.R;

import androidx.core.content.res.ResourcesCompat;

public class UpdateDialog extends AlertDialog {

    private final TextView acceptView;

    private final TextView cancelView;

    private final TextView descriptionView;

    private final TextView titleView;

    public UpdateDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_update_dialog, null);
        titleView = view.findViewById(R.id.alert_dialog_title);
        descriptionView = view.findViewById(R.id.alert_dialog_description);
        cancelView = view.findViewById(R.id.alert_dialog_cancel);
        acceptView = view.findViewById(R.id.alert_dialog_accept);

        titleView.setText(context.getString(R.string.update_title));
        descriptionView.setText(context.getString(R.string.update_description));
        cancelView.setText(context.getString(R.string.update_close));
        cancelView.setOnClickListener((btn) -> onCancelClicked(btn));
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the custom layout draw its own background.
            window.setBackgroundDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.transparent, null));
        }
        // Back presses and outside taps do not close the dialog.
        setCancelable(false);
        setView(view);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    public void setAcceptButton(int stringResId, View.OnClickListener listener) {
        acceptView.setText(getContext().getString(stringResId));
        // The listener replaces any earlier one; nothing dismisses the dialog after an accept tap
        // unless the listener does.
        acceptView.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        // Replaces the default dismiss action, so the dialog stays open unless the new listener
        // dismisses it.
        cancelView.setOnClickListener(listener);
    }
}
