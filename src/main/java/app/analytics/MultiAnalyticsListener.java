/*
 * Fans out each AnalyticsListener callback to a list of listeners, calling them with the same
 * arguments in the order they were added. Listeners can be passed to the constructor or added
 * later. AnalyticsBuilder reads the list field directly to check whether anything was added.
 */
package app.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiAnalyticsListener implements AnalyticsListener {

	
	/**
	 * Protected, so AnalyticsBuilder in the same package can check its size. Duplicates are kept,
	 * so a listener added twice receives every event twice.
	 */
	protected List<AnalyticsListener> listeners = new ArrayList<>();
	
	public MultiAnalyticsListener(app.analytics.AnalyticsListener... listeners) {
		addListeners(listeners);
	}

	@Override
	public void onAppRated(int stars, String comment) {
		// An exception thrown by one listener ends the loop, so listeners later in the list miss
		// that event; every callback below behaves the same way.
		for(AnalyticsListener listener : this.listeners) {
			listener.onAppRated(stars, comment);
		}
	}

	public void addListener(AnalyticsListener analyticsListener) {
		this.listeners.add(analyticsListener);
		
	}

	@Override
	public void onAppRatedWithStore(int stars, boolean openedInStore) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onAppRatedWithStore(stars, openedInStore);
		}		
	}

	@Override
	public void onLogin(LoginMethod how) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onLogin(how);
		}
		
	}

	@Override
	public void onScanSearchSuccessful(String ean) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanSearchSuccessful(ean);
		}	
		
	}

	@Override
	public void onCheckout() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onCheckout();
		}		
	}

	@Override
	public void onPurchased() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onPurchased();
		}	
		
	}

	@Override
	public void onScanSearchNoResult(String ean) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanSearchNoResult(ean);
		}
		
	}

	@Override
	public void onScanOpen() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanOpen();
		}
		
	}

	@Override
	public void onAddToCart(String id, String nome) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onAddToCart(id, nome);
		}
		
	}

	@Override
	public void onItemView(String id, String nome) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onItemView(id, nome);
		}
		
	}

	@Override
	public void onSearch(String pesquisa) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onSearch(pesquisa);
		}
		
	}

	public void addListeners(app.analytics.AnalyticsListener... listeners) {
		// With no arguments the array is empty and nothing is added, which is how the no-argument
		// constructor starts with an empty list.
		this.listeners.addAll(Arrays.asList(listeners));	
	}

}
