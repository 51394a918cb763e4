package app.analytics;

/**
 * All methods must be implemented. Listeners that ignore an event leave the body empty.
 */
public interface AnalyticsListener {

	void onAppRated2(int stars, String comment);
	void onAppRatedWithStore(int stars, boolean openedInStore);
	void onLogin2(LoginMethod how);
	void onScanSearchSuccessful2(String ean);
	void onCheckout2();
	void onPurchased2();
	void onScanSearchNoResult2(String ean);
	void onScanOpen2();
	void onAddToCart2(String id, String nome);
	void onItemView2(String id, String nome);
	void onSearch2(String pesquisa);
	
	/**
	 * The Firebase listener records the constant names in lowercase, so renaming a constant
	 * changes the recorded login method.
	 */
	enum LoginMethod {
		VTEX,
		GOOGLE,
		FACEBOOK,
	}
	 
	
}
