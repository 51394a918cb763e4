/*
 * Shows quick-search results as the user types: text changes reach afterTextChanged, which
 * debounces queries of three or more characters through a Handler, and performSearch then clears
 * the list, starts the progress animation and calls VtexApi.quickSearch. Callbacks hop back to the
 * UI thread through the Main activity held as searchListener, where a response is applied only if
 * the query it was sent for is still current and the overlay is visible. A counter of outstanding
 * searches drives two ProgressTimer animations sharing one progress bar.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.mercaldas.android.vtex.R;

import app.adapters.SearchResultsAdapter;
import app.api.AppUtils;
import app.api.VtexApi;
import app.contracts.ResponseCallback;

public class QuickSearchOverlay extends SearchOverlayView implements TextWatcher, 
                                                                     SearchResultsAdapter.SearchResultsListener {
    
    /**
     * Moves progressBar linearly from currentProgress to targetProgress over the timer's duration;
     * both timers drive the same bar, so startLoading, onLoadingFinished and closeSearch cancel
     * both before starting either.
     */
    private class ProgressTimer extends CountDownTimer {
        
        private final long duration;
        private final int targetProgress;
        private final boolean hideOnFinish;
        
        /**
         * Starting point of the interpolation; fastTimer never has it set, so it runs from 0,
         * while slowTimer gets the bar's progress at the moment loading ends.
         */
        private int currentProgress = 0;
        
        ProgressTimer(long duration, long interval, int finalProgress, boolean hideOnFinish) {
            super(duration, interval);
            this.duration = duration;
            this.targetProgress = finalProgress;
            this.hideOnFinish = hideOnFinish;
        }
        
        public void setStartProgress(int startProgress) {
            this.currentProgress = startProgress;
        }
        
        @Override
        public void onTick(long millisUntilFinishes) {
            long elapsed = duration - millisUntilFinishes;
            // Computed in long so the product cannot overflow; e.g. slowTimer starting at 50 with
            // 150 of its 300 ms gone gives 150*(100-50)/300 = 25, so the bar shows 75.
            long progress = (elapsed * (targetProgress - currentProgress)) / duration;
            progressBar.setProgress((int) (currentProgress + progress));
        }

        @Override
        public void onFinish() {
            // Snaps to the exact target since the last tick may land short of it; only slowTimer
            // hides the bar here, so fastTimer leaves it at 80 until loading finishes.
            progressBar.setProgress(targetProgress);
            if(hideOnFinish) {
                AppUtils.hideView(progressBar);
            }
        }
    };
    
    private final SearchResultsAdapter resultsAdapter;
    private final ProgressBar progressBar;
    
    /**
     * fastTimer fills to 80 over 3000 ms in 10 ms ticks while a request is pending; slowTimer
     * completes from wherever the bar stopped to 100 in 300 ms and then hides it.
     */
    private final ProgressTimer fastTimer = new ProgressTimer(3000, 10, 80, false);
    private final ProgressTimer slowTimer = new ProgressTimer(300, 3, 100, true);
    
    /**
     * Searches started but not yet finished; the bar is made visible when this goes from 0 to 1,
     * and the finishing animation runs only when it returns to 0.
     */
    private int loadingCount = 0;
    private Handler handler;
    private Runnable pendingSearch;
    private String lastQuery = "";
    
    public QuickSearchOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSearchOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.layout.quick_search_overlay_layout);
        
        RecyclerView resultsView = (RecyclerView) findViewById(R.id.quickSearchResults);
        this.progressBar = (ProgressBar) findViewById(R.id.searchOverlayProgressBar);
        
        this.resultsAdapter = new SearchResultsAdapter(this);
        
        resultsView.setLayoutManager(new LinearLayoutManager(context));
        resultsView.setAdapter(this.resultsAdapter);
        
        this.searchInput.addTextChangedListener(this);
    }
    
    private synchronized void startLoading() {
        loadingCount++;
        if(loadingCount == 1) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        
        // Every new search restarts the animation from 0, even if an earlier request is still in
        // flight.
        this.fastTimer.cancel();
        this.slowTimer.cancel();
        
        this.progressBar.setProgress(0);
        this.fastTimer.start();
    }
    
    private synchronized void onLoadingFinished(boolean aborted) {
        loadingCount--;
        // Floors the counter at zero so an extra finish call cannot leave it negative and stop the
        // bar from showing next time.
        if(loadingCount < 0) {
            loadingCount = 0;
        }
        
        if(loadingCount == 0) {
            this.fastTimer.cancel();
            this.slowTimer.cancel();
            
            // A stale search hides the bar at once instead of animating it to 100.
            if(aborted) {
                AppUtils.hideView(progressBar);
            } else {
                this.slowTimer.setStartProgress(this.progressBar.getProgress());
                this.slowTimer.start();
            }
        }
    }
    
    private boolean isQueryChanged(String query) {
        // A result counts as stale when the text has moved on since the request was sent or the
        // overlay is no longer visible.
        return !lastQuery.equals(query) || getVisibility() != View.VISIBLE;
    }
    
    private void performSearch() {
        // Captured at send time so each callback checks staleness against the query it actually
        // asked for, not whatever lastQuery holds when the reply arrives.
        String query = lastQuery;

        resultsAdapter.clearResults();
        startLoading();

        VtexApi.quickSearch(getContext(), lastQuery, new ResponseCallback<ProductSearchResults>() {
            private void handleResponse(String query, ProductSearchResults results) {
                boolean queryChanged = isQueryChanged(query);
                // A stale response still decrements loadingCount, but its results are discarded.
                onLoadingFinished(queryChanged);

                if (!queryChanged) {
                    resultsAdapter.setResults(results.getQuickSearchResults());
                    lastQuery = "";
                }
            }

            private void handleError(String query) {
                onLoadingFinished(isQueryChanged(query));
            }

            @Override
            public void onResponse(final ProductSearchResults results) {
                runOnMainThread(() -> handleResponse(query, results));
            }

            @Override
            public void onError(String error) {
                runOnMainThread(() -> handleError(query));
            }

            @Override
            public void onUnauthorized() {
                runOnMainThread(() -> handleError(query));
                // handleUnauthorized is called on the callback's own thread, outside the runnable
                // posted to the UI thread.
                searchListener.handleUnauthorized();
            }
        });
    }
    
    private void runOnMainThread(Runnable runnable) {
        // Depends on searchListener being the Main activity; with no listener the runnable is
        // dropped, so that search never reaches onLoadingFinished.
        Main main = (Main) searchListener;
        if(main != null) {
            main.runOnUiThread(runnable);
        }
    }
    
    private void scheduleSearch() {
        if(this.handler == null) {
            // Created lazily on the first call, binding it to the looper of the thread running
            // afterTextChanged.
            this.handler = new Handler();
        } else {
            // Removing the previous runnable before posting a new one debounces typing: only text
            // left unchanged for 750 ms triggers a search.
            this.handler.removeCallbacks(pendingSearch);
        }
        
        pendingSearch = () -> performSearch();

        this.handler.postDelayed(pendingSearch, 750);
    }

    @Override
    public void onProductClick(String productId) {
        searchListener.onProductSuggestionClicked(productId);
    }

    @Override
    public void onCategoryClick(int index) {
        searchListener.onCategorySuggestionClicked(index, searchInput.getText().toString());
    }

    @Override
    public void onAutoCompleteClick(String autocomplete) {
        searchListener.onAutoCompleteClicked(autocomplete, searchInput.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable text) {
        String query = text.toString();
        // Skips callbacks that repeat the current text so no duplicate search is scheduled.
        if(query.equals(lastQuery)) {
            return;
        }

        lastQuery = query;
        // Queries under three characters cancel any pending search and clear results; e.g. typing
        // "ab" empties the list, while "abc" schedules a search 750 ms later.
        if(query.length() < 3) {
            if(this.handler != null) {
                this.handler.removeCallbacks(pendingSearch);
            }
            resultsAdapter.clearResults();
        } else {
            scheduleSearch();
        }
    }
    
    @Override
    public void closeSearch() {
        // Clears results and stops and hides the progress animation before the superclass closes
        // the overlay.
        resultsAdapter.clearResults();
        
        this.fastTimer.cancel();
        this.slowTimer.cancel();

        this.progressBar.setProgress(0);
        AppUtils.hideView(this.progressBar);

        super.closeSearch();
    }
}
