package app.identity;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnetia.vtex.CustomApplication;

import java.util.UUID;

/**
 * The hardware ID used when the push manager has none: the device's ANDROID_ID, or a random ID
 * kept for the rest of the process when that is not available.
 */
public class HardwareIdProvider {

    private static String fallbackId;

    public static synchronized String getFallbackId() {
        if (fallbackId == null) {
            Context context = CustomApplication.getInstance();
            String androidId = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
            fallbackId = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
        }
        return fallbackId;
    }

}
