/*
 * Search overlay with a text field: the keyboard's done action sends the text to the listener and
 * clears the field, tapping the overlay background closes it, and showOverlay reveals it, focuses
 * the field and opens the soft keyboard. setSearchBarListener must be called before any submit or
 * close, since both use the listener without a null check.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.api.AppUtils;
import app.contracts.DetachableListener;

import com.mercaldas.android.vtex.R;

public class SearchOverlayView extends RelativeLayout {

	protected EditText searchInput;
	protected DetachableListener searchListener;

	protected SearchOverlayView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, R.layout.search_overlay_layout);
	}

	/**
	 * Lets subclasses inflate another layout, which must still contain the search input and
	 * overlay ids looked up below.
	 */
	protected SearchOverlayView(Context context, AttributeSet attrs, int defStyle, int layout) {
		super(context, attrs, defStyle);
		inflate(context, layout, this);

		searchInput = findViewById(R.id.searchbarSearchInput);

		searchInput.setOnEditorActionListener((textView, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				searchListener.onSearchSubmitted(textView.getText().toString());
				searchInput.setText("");
				return true;
			}
			// Other editor actions are not consumed, so the platform handles them.
			return false;
		});

		findViewById(R.id.searchOverlay).setOnClickListener(view -> {
			closeSearch();
		});
	}

	public void setSearchBarListener(DetachableListener listener) {
		searchListener = listener;
	}

	/**
	 * Clears the text before hiding, so a reopened overlay starts empty, then tells the listener
	 * the overlay has gone.
	 */
	public void closeSearch() {
		searchInput.getText().clear();
		AppUtils.hideView(this);
		searchListener.onDetach();
	}

	public void showOverlay() {
		// Focus and keyboard wait until the overlay has been shown; a null InputMethodManager only
		// skips opening the keyboard.
		AppUtils.showView(findViewById(R.id.search_overlay), () -> {
			searchInput.requestFocus();

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		});
	}
}
