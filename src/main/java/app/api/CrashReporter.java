/*
 * Tags Crashlytics crash reports with the last API URL and its time, the store name and the client
 * email, routing every call through one guarded helper.
 */
package app.api;

import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.function.Consumer;

/**
 * Crashlytics custom keys. Without a Firebase project (FirebaseApp not initialised) the library
 * call throws IllegalStateException; that is logged and the keys are skipped.
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";

    public static void logApiUsage(String url){
        // Both keys are set in one batch; a blank URL records an empty time instead of the current
        // UTC timestamp.
        withCrashlytics(crashlytics -> crashlytics.setCustomKeys(new CustomKeysAndValues.Builder()
                .putString("last_api_used_url", url)
                .putString("last_api_used_time", AppUtils.isBlank(url) ? "" : AppUtils.formatUtcDate(new Date(), "yyyy-MM-dd HH:mm:ss Z"))
                .build()
        ));
    }

    public static void setStoreKey(Store store){
        // A null store or null name is stored as an empty string, so the key is overwritten rather
        // than keeping an earlier store's name.
        withCrashlytics(crashlytics -> crashlytics.setCustomKey("store_name", store != null && store.name != null ? store.name : ""));
    }

    public static void setClientEmailKey(User user){
        withCrashlytics(crashlytics -> crashlytics.setCustomKey("client_email", user != null && user.getEmail() != null ? user.getEmail() : ""));
    }

    /**
     * Only IllegalStateException is caught; any other exception from the call reaches the caller.
     */
    private static void withCrashlytics(Consumer<FirebaseCrashlytics> call) {
        try {
            call.accept(FirebaseCrashlytics.getInstance());
        } catch (IllegalStateException e) {
            Log.logWarning(TAG, e.getMessage());
        }
    }

}
