package app.device;

/**
 * Where the device client writes its request log, e.g. {@code app.api.Log::logDebug}.
 */
@FunctionalInterface
public interface DebugLog {
    void log(String tag, String message);
}
