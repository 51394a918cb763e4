/*
 * Wraps a caller-supplied endpoint and a ready-made JSON payload as a device request. buildPayload
 * returns that payload as it is, skipping the inherited common fields and the hardware ID wait.
 */
package app.device;

import org.json.JSONObject;

public class CustomDeviceRequest extends DeviceInfoRequest<Void> implements NoResponseRequest  {
    private String name;
    private String endpoint;
    private JSONObject payload;

    CustomDeviceRequest(String name, String endpoint, JSONObject payload) {
        this.name = name;
        this.endpoint = endpoint;
        this.payload = payload;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public JSONObject buildPayload() {
        return payload;
    }

    public String getName() {
        return name;
    }
}
