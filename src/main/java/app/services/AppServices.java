/*
 * Holds one AppServices and, inside it, one LocalStorage, each created from the application
 * context on first request and returned on every later call.
 */
package app.services;

import com.dalnetia.vtex.CustomApplication;

import app.storage.LocalStorage;

/**
 * The app-wide services, made on first use from the application context.
 */
public class AppServices {

    private static AppServices instance;

    private LocalStorage localStorage;

    public static synchronized AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    /**
     * Synchronized so concurrent first calls share one LocalStorage.
     */
    public synchronized LocalStorage getLocalStorage() {
        if (localStorage == null) {
            localStorage = new LocalStorage(CustomApplication.getInstance().getApplicationContext());
        }
        return localStorage;
    }

}
