/*
 * Starting the app creates a setup builder that carries the default provider and switches it to
 * enabled.
 */
package app.startup;

import android.content.Context;

import app.providers.DefaultProvider;
import app.setup.SetupConfig;

public class AppStarter {

    public static void startApp(final Context ctx) {
        SetupConfig.Builder startup = new SetupConfig.Builder()
                .setProvider(DefaultProvider.get());
        startup.setEnabled(true);
    }

}
