/*
 * Concrete DeviceRequestBase that only forwards its string to the superclass constructor.
 */
package app.device;

public class DefaultDeviceRequest extends DeviceRequestBase {
    public DefaultDeviceRequest(String s) {
        super(s);
    }
}
