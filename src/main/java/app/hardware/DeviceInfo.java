package app.hardware;

/**
 * Facts about the device the app runs on, as the device API expects them.
 */
public class DeviceInfo {

    /**
     * The device API's code for Android.
     */
    private static final int DEVICE_TYPE_ANDROID = 3;

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public int getDeviceType() {
        return DEVICE_TYPE_ANDROID;
    }

}
