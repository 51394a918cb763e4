/*
 * Declares the app events that analytics back ends receive, one callback per event; each
 * implementation decides what to record, and LoginMethod names the sign-in route passed to
 * onLogin.
 */
package app.analytics;

public interface AnalyticsListener {

	void onAppRated(int stars, String comment);
	void onAppRatedWithStore(int stars, boolean openedInStore);
	void onLogin(LoginMethod how);
	void onScanSearchSuccessful(String ean);
	void onCheckout();
	void onPurchased();
	void onScanSearchNoResult(String ean);
	void onScanOpen();
	void onAddToCart(String id, String nome);
	void onItemView(String id, String nome);
	void onSearch(String pesquisa);
	
	enum LoginMethod {
		VTEX,
		GOOGLE,
		FACEBOOK,
	}
	 
	
}
