/*
 * Scroll updates from an ObservableScrollView with the new and previous offsets.
 */
package app.contracts;

import com.dalnetia.vtex.views.ObservableScrollView;

public interface ScrollListener {
    void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt);
}
