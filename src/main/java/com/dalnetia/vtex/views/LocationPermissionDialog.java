package com.dalnetia.vtex.views;

import android.app.Activity;

import com.mercaldas.android.vtex.R;

/**
 * Explains why the app asks for the location permission before asking again.
 */
public class LocationPermissionDialog extends PermissionRationaleDialog {

    public LocationPermissionDialog(Activity activity) {
        super(activity, R.string.location_permission_dialog_title, R.string.location_permission_dialog_description,
                R.string.permission_dialog_confirm, R.string.permission_dialog_reject, R.drawable.icn_location);
    }

    @Override
    String getPermissionName() {
        return "LOCATION";
    }
}
