package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's private preferences under the file "local_storage".
 */
public class LocalStorage {

    private final SharedPreferences preferences;

    public LocalStorage(Context context) {
        this.preferences = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE);
    }

    /**
     * Clears what the key held before, so that the next put starts from nothing.
     */
    public void prepare(String key) {
        preferences.edit().remove(key).apply();
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

}
