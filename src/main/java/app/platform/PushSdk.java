package app.platform;

/**
 * The push SDK a device client is set up for.
 */
public interface PushSdk {
}
