/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics). The only served
 * artifact that holds these classes (8.4.0) needs a Play services base of its own era, which
 * clashes with the one the rest of the app needs, and Google's analytics servers are out of reach
 * here. Only the members the app calls; hits go to Android's log (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configured by the given XML resource (its tracking id is not read here). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
