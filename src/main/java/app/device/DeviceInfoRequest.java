package app.device;

import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushManager;
import app.events.EventBus;
import app.events.StringEvent;
import app.events.Subscription;
import app.hardware.DeviceInfo;
import app.identity.HardwareIdProvider;
import app.platform.PlatformModule;

/**
 * Base for device API requests, where S is the parsed response type.
 */
public abstract class DeviceInfoRequest<S> {
    public abstract String getEndpoint();

    protected String getAppName() {
        return PlatformModule.getPreferences().applicationId().get();
    }

    /**
     * Can block the calling thread for up to five seconds when no hardware ID is known yet. If it
     * is still empty afterwards, the fallback ID is used.
     */
    protected String getHardwareId() throws InterruptedException {
        String hwid = PushManager.getInstance().getHardwareId();

        // Subscribe to the HW ID event before checking in order to avoid a potential
        // race condition.
        final CountDownLatch callbackLatch = new CountDownLatch(1);
        // Any StringEvent releases the wait.
        Subscription subscription = EventBus.subscribe(StringEvent.class, e -> onDeviceReady(callbackLatch, e));

        if (hwid.isEmpty()) {
            // Without a hardware ID, wait up to five seconds for one.
            callbackLatch.await(5, TimeUnit.SECONDS);
        }

        // Cancel the subscription
        subscription.cancel();

        // Re-fetch the Hardware ID
        hwid = PushManager.getInstance().getHardwareId();

        // Both reads came back empty.
        if (hwid.isEmpty()) {
            hwid = HardwareIdProvider.getFallbackId();
        }

        return hwid;
    }

    private static void onDeviceReady(CountDownLatch latch, StringEvent callback) {
        // Releases the wait in getHardwareId.
        latch.countDown();
    }

    protected String getUserId() {
        return PlatformModule.getPreferences().userId().get();
    }

    protected void addFields(JSONObject payload) throws JSONException {
        // Subclasses add their request-specific fields here.
    }

    /**
     * Common fields are added first and addFields last, so a subclass field with the same name
     * replaces the common value.
     */
    JSONObject buildPayload() throws InterruptedException, JSONException {
        JSONObject payload = new JSONObject();

        payload.put("application", getAppName());
        payload.put("hwid", getHardwareId());
        // The version sent is fixed in code.
        payload.put("v",  "6.4.3");
        payload.put("device_type", DeviceInfo.getInstance().getDeviceType());

        String userId = getUserId();

        // The userId key is left out when the user ID is empty or null.
        if (!TextUtils.isEmpty(userId)) {
            payload.put("userId", userId);
        }

        addFields(payload);

        return payload;
    }

    /**
     * Parses the response payload. Returns null unless overridden.
     * @param data The response payload.
     * @return Always null by default.
     */
    public S parseResponse(JSONObject data) throws JSONException {
        return null;
    }
}
