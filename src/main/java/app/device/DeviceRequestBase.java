/*
 * BaseItem subclass used as the second type argument of the device client's Result and
 * ResultCallback.
 */
package app.device;

import app.variant.BaseItem;

public class DeviceRequestBase extends BaseItem {
    public DeviceRequestBase(String s) {
        super(s);
    }
}
