package app.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fans each event out to every registered listener in the order they were added. A listener that
 * throws stops delivery to the ones after it for that call.
 */
public class MultiAnalyticsListener implements AnalyticsListener {

	
	/**
	 * Left non-private because AnalyticsBuilder checks its size to decide on the fallback.
	 * Duplicates are kept, so a listener added twice gets each event twice.
	 */
	protected List<AnalyticsListener> listeners = new ArrayList<>();
	
	public MultiAnalyticsListener(app.analytics.AnalyticsListener... listeners) {
		addListeners(listeners);
	}

	@Override
	public void onAppRated2(int stars, String comment) {
		// Do not add listeners from inside a callback: changing the list during this loop makes
		// the iterator throw.
		for(AnalyticsListener listener : this.listeners) {
			listener.onAppRated2(stars, comment);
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
	public void onLogin2(LoginMethod how) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onLogin2(how);
		}
		
	}

	@Override
	public void onScanSearchSuccessful2(String ean) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanSearchSuccessful2(ean);
		}	
		
	}

	@Override
	public void onCheckout2() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onCheckout2();
		}		
	}

	@Override
	public void onPurchased2() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onPurchased2();
		}	
		
	}

	@Override
	public void onScanSearchNoResult2(String ean) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanSearchNoResult2(ean);
		}
		
	}

	@Override
	public void onScanOpen2() {
		for(AnalyticsListener listener : this.listeners) {
			listener.onScanOpen2();
		}
		
	}

	@Override
	public void onAddToCart2(String id, String nome) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onAddToCart2(id, nome);
		}
		
	}

	@Override
	public void onItemView2(String id, String nome) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onItemView2(id, nome);
		}
		
	}

	@Override
	public void onSearch2(String pesquisa) {
		for(AnalyticsListener listener : this.listeners) {
			listener.onSearch2(pesquisa);
		}
		
	}

	public void addListeners(app.analytics.AnalyticsListener... listeners) {
		this.listeners.addAll(Arrays.asList(listeners));	
	}

}
