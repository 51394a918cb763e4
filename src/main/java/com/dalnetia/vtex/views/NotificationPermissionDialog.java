/*
 * Sets up the shared rationale dialog for the notification permission with its title, description,
 * confirm and reject texts and the notifications icon.
 */
package com.dalnetia.vtex.views;

import android.app.Activity;

import com.mercaldas.android.vtex.R;

/**
 * Explains why the app asks for the notification permission before asking again.
 */
public class NotificationPermissionDialog extends PermissionRationaleDialog {

    public NotificationPermissionDialog(Activity activity) {
        super(activity, R.string.notification_permission_dialog_title, R.string.notification_permission_dialog_description,
                R.string.permission_dialog_confirm, R.string.permission_dialog_reject, R.drawable.icn_notifications);
    }

    @Override
    String getPermissionName() {
        // This is the name the dialog reports for its permission.
        return "NOTIFICATION";
    }
}
