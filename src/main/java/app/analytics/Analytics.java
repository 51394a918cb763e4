package app.analytics;

import com.dalnetia.vtex.CustomApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Switches Firebase Analytics data collection on or off for the app.
 */
public class Analytics {

    public static void configure(boolean enabled) {
        FirebaseAnalytics.getInstance(CustomApplication.getInstance().getApplicationContext())
                .setAnalyticsCollectionEnabled(enabled);
    }
}
