/*
 * Keeps one process-wide DeviceClient. init creates a DeviceClientImpl only on the first call, and
 * getInstance returns null until init has run.
 */
package app.device;

import app.config.AppConfiguration;
import app.platform.PushSdk;

/**
 * Holds the shared {@link DeviceClient}.
 */
public class DeviceRegistry {
    private static DeviceClient instance;

    public static DeviceClient getInstance() {
        return instance;
    }

    public static void init(PushSdk pushSdk, AppConfiguration appConfiguration, DebugLog logger) {
        if (instance == null) {
            instance = new DeviceClientImpl(pushSdk, appConfiguration, logger);
        }
    }
}
