package app.api;

import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class CrashReporter {

    public static void logApiUsage(String url){
        FirebaseCrashlytics.getInstance().setCustomKeys(new CustomKeysAndValues.Builder()
                .putString("last_api_used_url", url)
                .putString("last_api_used_time", AppUtils.isBlank(url) ? "" : AppUtils.formatUtcDate(new Date(), "yyyy-MM-dd HH:mm:ss Z"))
                .build()
        );
    }

    public static void setStoreKey(Store store){
        FirebaseCrashlytics.getInstance().setCustomKey("store_name", store != null && store.name != null ? store.name : "");
    }

    public static void setClientEmailKey(User user){
        FirebaseCrashlytics.getInstance().setCustomKey("client_email", user != null && user.getEmail() != null ? user.getEmail() : "");
    }

}
