/*
 * Holds app-wide state on the Application object and exposes it through a static instance set in
 * the constructor. The store config is created lazily, and activities save it to and restore it
 * from a Bundle under "config". The analytics tracker is built on first use, and an analytics
 * client is built in onCreate with its Facebook and Firebase flags turned off. The Facebook SDK
 * starts only when the facebook_app_id string resource is not blank.
 */
package com.dalnetia.vtex;

import app.analytics.AnalyticsBuilder;
import app.analytics.AnalyticsListener;
import app.api.AppUtils;
import app.store.StoreConfig2;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mercaldas.android.vtex.R;

import com.facebook.appevents.AppEventsLogger;

import android.app.Application;

public class CustomApplication extends Application {

    private static CustomApplication instance;
    private AnalyticsListener client;
    private StoreConfig2 config;
    private Tracker tracker;

    /**
     * The platform constructs the Application before any activity, so getInstance is non-null once
     * activities run.
     */
    public CustomApplication() {
        instance = this;
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    public StoreConfig2 getConfig() {
        if(config == null) {
            config = new StoreConfig2();
        }

        return config;
    }

    /**
     * synchronized so two threads calling this for the first time at once build only one tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(com.mercaldas.android.vtex.R.xml.global_tracker);
        }
        return tracker;
    }

    public AnalyticsListener getClient() {
        return client;
    }

    /**
     * This replaces the config with the restored value even if it is null. getConfig then builds a
     * fresh one on its next call.
     */
    public void restoreConfig(Bundle savedInstanceState) {
        StoreConfig2 storeConfig = savedInstanceState.getParcelable("config");
        this.config = storeConfig;
    }

    public void saveConfig(Bundle outState) {
        outState.putParcelable("config", this.getConfig());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(!AppUtils.isBlank(this.getString(R.string.facebook_app_id))) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        }

        this.client = (new AnalyticsBuilder(this))
                .setFacebookEnabled(false)
                .setFirebaseEnabled(false)
                .build();
    }
}
