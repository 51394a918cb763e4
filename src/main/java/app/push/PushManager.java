/*
 * Wraps the Pushwoosh library for the app: a single PushManager lazily initializes the library
 * with the app id and sender id from resources, then registers the device, sends device tags and
 * reads the hardware id. register and sendTags both go through getPushwoosh first, so the library
 * is initialized before either one uses it. getHardwareId reads the id without that step.
 */
package app.push;

import android.content.Context;

import com.dalnetia.vtex.CustomApplication;
import com.mercaldas.android.vtex.R;
import com.pushwoosh.SendPushTagsCallBack;

import java.util.Map;

import app.api.Log;
import app.tags.PushTags;

/**
 * The app's side of push notifications: registration, device tags and the device id, all through
 * the Pushwoosh library, set up with the app's pushwoosh_app_id and fcm_sender_id.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    private static PushManager instance;

    /**
     * Set after the first library initialization so later calls skip it. It is per instance, so it
     * relies on getInstance handing out the one shared instance.
     */
    private boolean initialized;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private Context getContext() {
        return CustomApplication.getInstance().getApplicationContext();
    }

    private com.pushwoosh.PushManager getPushwoosh() {
        Context context = getContext();
        if (!initialized) {
            com.pushwoosh.PushManager.initializePushManager(context,
                    context.getString(R.string.pushwoosh_app_id), context.getString(R.string.fcm_sender_id));
            initialized = true;
        }
        return com.pushwoosh.PushManager.getInstance(context);
    }

    public void register() {
        com.pushwoosh.PushManager pushwoosh = getPushwoosh();
        // onStartup runs before registration, on the same library instance.
        pushwoosh.onStartup(getContext());
        pushwoosh.registerForPushNotifications();
    }

    public void sendTags(PushTags tags) {
        // Called only for its initialization side effect; the returned instance is not needed
        // because sendTags is static.
        getPushwoosh();
        com.pushwoosh.PushManager.sendTags(getContext(), tags.getTags(), new SendPushTagsCallBack() {
            @Override
            public void taskStarted() {
            }

            @Override
            public void onSentTagsSuccess(Map<String, String> skippedTags) {
                Log.logTagged(TAG, "Tags sent");
            }

            @Override
            public void onSentTagsError(Exception e) {
                Log.logDebugWithThrowable(TAG, "Tags not sent", e);
            }
        });
    }

    /**
     * The id the push service knows this device by, or "" when there is none yet.
     */
    public String getHardwareId() {
        String hwid = com.pushwoosh.PushManager.getPushwooshHWID(getContext());
        return hwid != null ? hwid : "";
    }
}
