/*
 * Thin static wrappers over android.util.Log: logSimple and logMain fix the tag, the others pass
 * tag and message at info, debug, warning or error level.
 */
package app.api;

public class Log {

    public static void logSimple(String message){
        logTagged("Log", message);
    }

    public static void logMain(String message){
        logTagged("Main", message);
    }

    public static void logTagged(String tag, String message){
        // String.valueOf turns a null message into the text "null" so the platform call always
        // gets a string; the throwable variants pass the message unchanged.
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message){
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable throwable){
        android.util.Log.d(tag, message, throwable);
    }

    public static void logTaggedWithThrowable(String tag, String message, Throwable throwable){
        android.util.Log.e(tag, message, throwable);
    }

    public static void logInfo(String tag, String message){
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable){
        android.util.Log.w(tag, message, throwable);
    }

    public static void logWarning(String tag, String message){
        android.util.Log.w(tag, String.valueOf(message));
    }
}
