package app.api;

import android.content.Context;
import android.content.pm.PackageManager;

import app.push.PushManager;

/**
 * Resolves what the app reports about itself to the shop: the campaign of the app's own checkout
 * links (the installed version) and the device id the push service knows this device by. Both
 * throw when they cannot be resolved.
 */
public class CampaignResolver {

    private final Context context;

    public CampaignResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    public String resolve() {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (AppUtils.isBlank(versionName)) {
            throw new IllegalStateException("No version name.");
        }
        return versionName;
    }

    public String getDeviceId() {
        String deviceId = PushManager.getInstance().getHardwareId();
        if (AppUtils.isBlank(deviceId)) {
            throw new IllegalStateException("No device id.");
        }
        return deviceId;
    }
}
