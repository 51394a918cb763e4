package app.api;

public class Log {

    public static void logSimple(String message){
    }

    public static void logMain(String message){
        logTagged("Main", message);
    }

    public static void logTagged(String tag, String message){
    }

    public static void logDebug(String tag, String message){
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable throwable){
    }

    public static void logTaggedWithThrowable(String tag, String message, Throwable throwable){
    }

    public static void logInfo(String tag, String message){
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable){
    }

    public static void logWarning(String tag, String message){
    }
}
