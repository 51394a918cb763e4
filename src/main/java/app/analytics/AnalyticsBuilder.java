/*
 * Builds the listener the app reports analytics events to. The two setters choose which back ends
 * to include, and build() wraps them in a MultiAnalyticsListener that forwards each event to all
 * of them, adding a logging-only listener when neither is enabled.
 */
package app.analytics;

import android.content.Context;

public class AnalyticsBuilder {

	private final Context context;
	private Boolean facebookEnabled = false;
	private Boolean firebaseEnabled = false;
	
	public AnalyticsBuilder(Context context) {
		this.context = context;

	}

	public AnalyticsListener build() { 
		MultiAnalyticsListener listener = new MultiAnalyticsListener();
		if(facebookEnabled) {
			listener.addListener(new FacebookAnalyticsListener(context));
		}
		if(firebaseEnabled) {
			listener.addListener(new FirebaseAnalyticsListener(context));
		}
		//deve ter pelo menos um fallback..
		if(listener.listeners.size() == 0) {
			listener.addListener(new LogAnalyticsListener());
		}
		return listener;		
	}

	/**
	 * Returns this for chaining. The value must be non-null, because build() unboxes it in an if
	 * test.
	 */
	public AnalyticsBuilder setFacebookEnabled(Boolean facebookAnalytics) {
		this.facebookEnabled = facebookAnalytics;
		return this;
	}

	public AnalyticsBuilder setFirebaseEnabled(Boolean firebaseAnalytics) {
		this.firebaseEnabled = firebaseAnalytics;
		return this;
	}
}
