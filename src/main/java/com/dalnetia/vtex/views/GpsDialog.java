package com.dalnetia.vtex.views;

import android.app.Activity;

import com.mercaldas.android.vtex.R;

/**
 * Asks the user to turn location (GPS) on; accepting opens the location settings.
 */
public class GpsDialog extends PermissionRationaleDialog {

    public GpsDialog(Activity activity) {
        super(activity, R.string.gps_dialog_title, R.string.gps_dialog_description,
                R.string.gps_dialog_confirm, R.string.permission_dialog_reject, R.drawable.icn_location);
    }

    @Override
    String getPermissionName() {
        return "GPS";
    }
}
