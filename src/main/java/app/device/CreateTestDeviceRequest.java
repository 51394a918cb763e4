/*
 * Describes a device API call to the createTestDevice endpoint that expects no response value. The
 * inherited payload builder adds the common application, hardware ID, version and device type
 * fields, then calls addFields, which appends the name, description, stored push token and the
 * default locale's language code.
 */
package app.device;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.platform.PlatformModule;

/**
 * The {@link DeviceInfoRequest} class which allows for creating test devices.
 */
public class CreateTestDeviceRequest extends DeviceInfoRequest<Void> implements NoResponseRequest {
    private String name;
    private String description;

    public CreateTestDeviceRequest(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getEndpoint() {
        return "createTestDevice";
    }

    @Override
    protected void addFields(JSONObject payload) throws JSONException {
        payload.put("name", name);
        payload.put("description", description);
        payload.put("push_token", PlatformModule.getPreferences().pushToken().get());
        payload.put("language", Locale.getDefault().getLanguage());
    }
}
