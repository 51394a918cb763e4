/*
 * Sends part of the app's events to Facebook's AppEventsLogger. Each handled callback writes a
 * line through Log.logInfo, packs its arguments into a Bundle under fixed keys and logs a named
 * event. The purchase, rating and login callbacks are empty, so those events never reach Facebook.
 * The constructor is package-private, so AnalyticsBuilder is what creates it.
 */
package app.analytics;

import app.api.Log;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalyticsListener implements AnalyticsListener {
	
	private final static String TAG = "d";
	private final AppEventsLogger logger;
	
	FacebookAnalyticsListener(Context context) {
		// The logger is created from the application context rather than directly from the Context
		// the caller passed in.
		this.logger = AppEventsLogger.newLogger(context.getApplicationContext());
	}

	@Override
	public void onScanSearchSuccessful(String ean) {
		Log.logInfo(TAG, "onScanSearchSuccessful("+ ean +")");	
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.logger.logEvent("SCAN_SEARCH_OK", params);	
	}

	@Override
	public void onCheckout() {
		Log.logInfo(TAG, "onCheckout()");
		// Checkout, cart, item view and search use fb_ event and parameter names, while the scan
		// events use the app's own uppercase names. Events without arguments pass null parameters.
		this.logger.logEvent("fb_mobile_initiated_checkout", null);		
	}

	@Override
	public void onScanSearchNoResult(String ean) {
		Log.logInfo(TAG, "onScanSearchNoResult("+ ean +")");
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.logger.logEvent("SCAN_SEARCH_NONE", params);
		
	}

	@Override
	public void onScanOpen() {
		Log.logInfo(TAG, "onScanOpen()");
		this.logger.logEvent("SCAN_OPEN", null);
		
	}

	@Override
	public void onAddToCart(String id, String nome) {
		Log.logInfo(TAG, "onAddToCart("+ id + "," + nome +")" );
		Bundle params = new Bundle();
		params.putString("fb_content_id", id);
		params.putString("fb_description", nome);
		this.logger.logEvent("fb_mobile_add_to_cart", params);		
	}

	@Override
	public void onItemView(String id, String nome) {
		Log.logInfo(TAG, "onItemView("+ id + ","+ nome +")");
		Bundle params = new Bundle();
		params.putString("fb_content_id", id);
		params.putString("fb_description", nome);
		this.logger.logEvent("fb_mobile_content_view", params);		
	}

	@Override
	public void onSearch(String pesquisa) {
		Log.logInfo(TAG, "onSearch("+ pesquisa +")");
		Bundle params = new Bundle();
		params.putString("fb_search_string", pesquisa);
		this.logger.logEvent("fb_mobile_search", params);
		
	}

	/**
	 * Left empty: purchases, ratings and logins produce no Facebook event.
	 */
	@Override
	public void onPurchased() {
	}

	@Override
	public void onAppRated(int stars, String comment) {		
	}

	@Override
	public void onAppRatedWithStore(int stars, boolean openedInStore) {		
	}

	@Override
	public void onLogin(LoginMethod how) {		
	}

}
