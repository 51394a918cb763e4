/*
 * Fallback listener that sends nothing to any back end. It only writes each callback and its
 * arguments through Log.logInfo under its own tag, and AnalyticsBuilder adds it when no back end
 * is enabled.
 */
package app.analytics;

import app.api.Log;

public class LogAnalyticsListener implements AnalyticsListener{

	 
	private static final String TAG = "b";
	
	@Override
	public void onAppRated(int stars, String comment) {
		Log.logInfo(TAG, "onAppRated("+ stars +","+ comment +")");
	}

	@Override
	public void onAppRatedWithStore(int stars, boolean openedInStore) {
		// Writes the same onAppRated text as the method above, so in the log the two rating calls
		// differ only by the second value, a comment or true/false.
		Log.logInfo(TAG, "onAppRated("+ stars +","+ openedInStore +")");
		
	}

	@Override
	public void onLogin(LoginMethod how) {
		// how must be non-null, because toString() is called on it directly.
		Log.logInfo(TAG, "onLogin("+ how.toString()+")");		
	}

	@Override
	public void onScanSearchSuccessful(String ean) {
		Log.logInfo(TAG, "onScanSearchSuccessful("+ ean +")");	
	}

	@Override
	public void onCheckout() {
		Log.logInfo(TAG, "onCheckout()");	
	}

	@Override
	public void onPurchased() {
		Log.logInfo(TAG, "onPurchased()");
	}

	@Override
	public void onScanSearchNoResult(String ean) {
		Log.logInfo(TAG, "onScanSearchNoResult("+ ean +")");
		
	}

	@Override
	public void onScanOpen() {
		Log.logInfo(TAG, "onScanOpen()");
		
	}

	@Override
	public void onAddToCart(String id, String nome) {
		Log.logInfo(TAG, "onAddToCart("+ id + "," + nome +")" );		
	}

	@Override
	public void onItemView(String id, String nome) {
		Log.logInfo(TAG, "onItemView("+ id + ","+ nome +")");		
	}

	@Override
	public void onSearch(String pesquisa) {
		Log.logInfo(TAG, "onSearch("+ pesquisa +")");
		
	}

}
