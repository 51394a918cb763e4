/*
 * Forwards every AnalyticsListener event to Firebase Analytics, writing each call through
 * Log.logInfo first. Ratings, scans and purchase use app-defined event names, while login,
 * add-to-cart, item view and search use the predefined FirebaseAnalytics events and params.
 * Checkout takes its event name from the StoreConfig component, and both rating events get a TEST_
 * prefix when that component reports a test store.
 */
package app.analytics;

import app.api.Log;
import app.store.StoreConfig;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsListener implements AnalyticsListener {
	
	private final static String TAG = "e";
	private final FirebaseAnalytics analytics;
 	
	FirebaseAnalyticsListener(Context context) {
		this.analytics = FirebaseAnalytics.getInstance(context);
		
	}

	@Override
	public void onAppRated(int stars, String comment) {
		Log.logInfo(TAG, "onAppRated("+ stars +","+ comment +")");
		Bundle params = new Bundle();
		params.putString("COMMENT", comment);
		// The star count is part of the event name, so each rating value is a separate event: 4
		// stars is logged as APP_RATING_4, or TEST_APP_RATING_4 in a test store.
		String event = "APP_RATING_"+stars;
		if(StoreConfig.getComponent().isTestStore()) {
			event = "TEST_"+event;
		}
		
		this.analytics.logEvent(event, params);
	}

	@Override
	public void onAppRatedWithStore(int stars, boolean openedInStore) {
		Log.logInfo(TAG, "onAppRated("+ stars +","+ openedInStore +")");
		Bundle params = new Bundle();
		params.putBoolean("OPENED_STORE", openedInStore);
		// Uses the same event name as onAppRated. The two are told apart only by their parameter,
		// OPENED_STORE instead of COMMENT.
		String event = "APP_RATING_"+stars;
		if(StoreConfig.getComponent().isTestStore()) {
			event = "TEST_"+event;
		}
		this.analytics.logEvent(event, params);
		
	}

	@Override
	public void onLogin(LoginMethod how) {		
		// how must be non-null, since toString() is called on it here and in the next line.
		Log.logInfo(TAG, "onLogin("+ how.toString()+")");		
		Bundle bundle = new Bundle();
		// The enum name is lowercased, so LoginMethod.GOOGLE is sent with method "google".
		bundle.putString(FirebaseAnalytics.Param.METHOD, how.toString().toLowerCase());
		this.analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
	}

	@Override
	public void onScanSearchSuccessful(String ean) {
		Log.logInfo(TAG, "onScanSearchSuccessful("+ ean +")");	
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.analytics.logEvent("SCAN_SEARCH_OK", params);
	}

	@Override
	public void onCheckout() {
		Log.logInfo(TAG, "onCheckout()");	
		// The event name is read from the store configuration on every call instead of being a
		// constant, so it follows whichever StoreConfig component is active.
		this.analytics.logEvent(StoreConfig.getComponent().getCheckoutEvent(), null);		
	}

	@Override
	public void onPurchased() {
		Log.logInfo(TAG, "onPurchased()");
		// No parameters are sent: only the fact of a purchase is recorded, with no amount or
		// items.
		this.analytics.logEvent("ecommerce_purchase", null);
	}

	@Override
	public void onScanSearchNoResult(String ean) {
		Log.logInfo(TAG, "onScanSearchNoResult("+ ean +")");
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.analytics.logEvent("SCAN_SEARCH_NONE", params);
	}

	@Override
	public void onScanOpen() {
		Log.logInfo(TAG, "onScanOpen()");
		this.analytics.logEvent("SCAN_OPEN", null);
	}

	@Override
	public void onAddToCart(String id, String nome) {
		Log.logInfo(TAG, "onAddToCart("+ id + "," + nome +")" );
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, nome);
		this.analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);		
	}

	@Override
	public void onItemView(String id, String nome) {
		Log.logInfo(TAG, "onItemView("+ id + ","+ nome +")");
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, nome);
		this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);	
	}

	@Override
	public void onSearch(String pesquisa) {
		Log.logInfo(TAG, "onSearch("+ pesquisa +")");
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SEARCH_TERM, pesquisa);
		this.analytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
	}

}
