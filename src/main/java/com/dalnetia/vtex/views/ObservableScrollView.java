/*
 * Wraps ScrollView to report every scroll position change to one optional ScrollListener, passing
 * itself with the new and previous offsets after the base class has handled the change.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.contracts.ScrollListener;

public class ObservableScrollView extends ScrollView {

	private ScrollListener scrollViewListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		// With no listener set, scrolling behaves exactly as in a plain ScrollView.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setScrollViewListener(ScrollListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
}
