/*
 * Keeps three string settings (application id, user id and push token) in the private preferences
 * file "platform". getPreferences builds one shared Preferences from the application context on
 * first call. Each setting is a StoredString that reads its key with a fallback and writes it back
 * through apply(). The application id falls back to a string resource, and the other two fall back
 * to an empty string.
 */
package app.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetia.vtex.CustomApplication;
import com.mercaldas.android.vtex.R;

/**
 * Gives access to the values the device API sends, kept in the private preferences file
 * "platform". The application id defaults to R.string.pushwoosh_app_id.
 */
public class PlatformModule {

    private static Preferences preferences;

    /**
     * Synchronized so concurrent first calls create only one Preferences. It needs
     * CustomApplication.getInstance() to return the running application.
     */
    public static synchronized Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences(CustomApplication.getInstance().getApplicationContext());
        }
        return preferences;
    }

    public static class Preferences {
        private final StoredString applicationId;
        private final StoredString userId;
        private final StoredString pushToken;

        Preferences(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("platform", Context.MODE_PRIVATE);
            // The resource default is read once here, so a key that was never written returns the
            // id configured in the app's resources.
            applicationId = new StoredString(prefs, "application_id", context.getString(R.string.pushwoosh_app_id));
            userId = new StoredString(prefs, "user_id", "");
            pushToken = new StoredString(prefs, "push_token", "");
        }

        public StoredString applicationId() {
            return applicationId;
        }

        public StoredString userId() {
            return userId;
        }

        public StoredString pushToken() {
            return pushToken;
        }
    }

    /**
     * One string preference with its default.
     */
    public static class StoredString {
        private final SharedPreferences prefs;
        private final String key;
        private final String defaultValue;

        StoredString(SharedPreferences prefs, String key, String defaultValue) {
            this.prefs = prefs;
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String get() {
            return prefs.getString(key, defaultValue);
        }

        public void set(String value) {
            // apply() updates the in-memory value at once, so a following get sees it. It writes
            // to disk in the background and reports no failure to the caller.
            prefs.edit().putString(key, value).apply();
        }
    }

}
