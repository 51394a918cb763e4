package app.analytics;

import app.api.Logger;

import android.content.Context;
import android.os.Bundle;

import o1.g_2;

/**
 * Sends scan events under the same "SCAN_*" names and "EAN" key as the Firebase listener.
 * Checkout, cart, view and search use their own "fb_" names.
 */
public class FacebookAnalyticsListener implements AnalyticsListener {
	
	private final static String TAG = "d";
	private final g_2 logger;
	
	FacebookAnalyticsListener(Context context) {
		// Uses the application context rather than the one passed in, so the listener does not
		// keep the caller's context.
		this.logger = g_2.d(context.getApplicationContext());
	}

	@Override
	public void onScanSearchSuccessful2(String ean) {
		Logger.logInfo(TAG, "onScanSearchSuccessful("+ ean +")");	
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.logger.c("SCAN_SEARCH_OK", params);	
	}

	@Override
	public void onCheckout2() {
		Logger.logInfo(TAG, "onCheckout()");
		this.logger.c("fb_mobile_initiated_checkout", null);		
	}

	@Override
	public void onScanSearchNoResult2(String ean) {
		Logger.logInfo(TAG, "onScanSearchNoResult("+ ean +")");
		Bundle params = new Bundle();
		params.putString("EAN", ean);
		this.logger.c("SCAN_SEARCH_NONE", params);
		
	}

	@Override
	public void onScanOpen2() {
		Logger.logInfo(TAG, "onScanOpen()");
		this.logger.c("SCAN_OPEN", null);
		
	}

	@Override
	public void onAddToCart2(String id, String nome) {
		Logger.logInfo(TAG, "onAddToCart("+ id + "," + nome +")" );
		Bundle params = new Bundle();
		params.putString("fb_content_id", id);
		params.putString("fb_description", nome);
		this.logger.c("fb_mobile_add_to_cart", params);		
	}

	@Override
	public void onItemView2(String id, String nome) {
		Logger.logInfo(TAG, "onItemView("+ id + ","+ nome +")");
		Bundle params = new Bundle();
		params.putString("fb_content_id", id);
		params.putString("fb_description", nome);
		this.logger.c("fb_mobile_content_view", params);		
	}

	@Override
	public void onSearch2(String pesquisa) {
		Logger.logInfo(TAG, "onSearch("+ pesquisa +")");
		Bundle params = new Bundle();
		params.putString("fb_search_string", pesquisa);
		this.logger.c("fb_mobile_search", params);
		
	}

	/**
	 * This listener records nothing for purchase, rating and login events.
	 */
	@Override
	public void onPurchased2() {
	}

	@Override
	public void onAppRated2(int stars, String comment) {		
	}

	@Override
	public void onAppRatedWithStore(int stars, boolean openedInStore) {		
	}

	@Override
	public void onLogin2(LoginMethod how) {		
	}

}
