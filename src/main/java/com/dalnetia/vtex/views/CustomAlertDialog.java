/*
 * Confirmation dialog built from a custom layout: the caller sets the description, button texts
 * and an accept action, and the cancel button dismisses unless it is hidden.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.mercaldas.android.vtex.R;

import androidx.core.content.res.ResourcesCompat;

public class CustomAlertDialog extends AlertDialog {

    private final TextView descriptionView, acceptButton, cancelButton;
    /**
     * Kept to resolve string resources in the setters below.
     */
    private final Context context;
    public CustomAlertDialog(@NonNull Context context) {
        super(context);

        this.context=context;

        View view = LayoutInflater.from(context)
                .inflate(R.layout.custom_alert_dialog, null);

        descriptionView = view.findViewById(R.id.alert_dialog_description);
        cancelButton = view.findViewById(R.id.alert_dialog_cancel);
        acceptButton = view.findViewById(R.id.alert_dialog_accept);


        // Only cancel gets a default action here; the accept button does nothing until
        // setAcceptButton is called.
        cancelButton.setOnClickListener(this::onCancelClick);

        Window w = getWindow();

        if (w != null)
            w.setBackgroundDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.transparent, null));

        setView(view);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Also removes the dismiss listener, so the accept button becomes the only button in the
     * layout that can act.
     */
    public void hideCancelButton(){
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(null);
    }

    /**
     * The callback is the accept button's whole behaviour and the dialog does not dismiss by
     * itself, so the callback must call dismiss if the dialog should close.
     */
    public void setAcceptButton(int stringRes, View.OnClickListener callback){
        acceptButton.setText(context.getString(stringRes));
        acceptButton.setOnClickListener(callback);
    }
    public void setCancelText(int stringRes){
        cancelButton.setText(context.getString(stringRes));
    }
    public void setDescription(int stringRes){
        descriptionView.setText(context.getString(stringRes));
    }
}
