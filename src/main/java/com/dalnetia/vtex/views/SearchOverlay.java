/*
 * Passes both constructors through to SearchOverlayView's three-argument constructor, the XML form
 * supplying a default style of 0.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

public class SearchOverlay extends SearchOverlayView {
	
	public SearchOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SearchOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
