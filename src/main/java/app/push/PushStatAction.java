/*
 * Writes a key/code pair into the app's local storage, using the pair's first element as the key
 * and its second as the stored value.
 */
package app.push;

import android.util.Pair;

import app.services.AppServices;

import app.storage.LocalStorage;

public class PushStatAction implements CommandAction<Pair<String, String>> {

    @Override
    public void execute(CommandResult<Pair<String, String>> result) {
        Pair pair = result.getValue();
        String key = (String) pair.first;
        String code = (String) pair.second;
        LocalStorage storage = AppServices.getInstance().getLocalStorage();
        // The storage is prepared for the key before the code is written under it.
        storage.prepare(key);
        storage.put(key, code);
    }

}
