/*
 * On each timer tick, runs the parent's tick and then shows the selection options.
 */
package com.dalnetia.vtex.fragments;

public class ReloadableFragment extends ShoppingListsFragment {

	@Override
	public void onTimerTick() {
		super.onTimerTick();
		super.showSelectionOptions();
	}

}
