/*
 * Dialog for a given star count that asks whether to rate in the store: send reports the count
 * with true and dismiss reports it with false through IndexCallback.onRatedWithStore, and each
 * then closes the dialog.
 */
package com.dalnetia.vtex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.mercaldas.android.vtex.R;

import app.contracts.IndexCallback;

public class StoreRatingDialog extends AlertDialog {

	public StoreRatingDialog(@NonNull Context context, IndexCallback callback, final int index) {
		super(context);

		View view = LayoutInflater.from(context)
				.inflate(R.layout.app_rating_store_dialog, null);

		View okButton = view.findViewById(R.id.app_rating_store_send);
		okButton.setOnClickListener(view1 -> onSendClick(callback, index, view1));

		View noButton = view.findViewById(R.id.app_rating_store_dismiss);
		noButton.setOnClickListener(view12 -> onDismissClick(callback, index, view12));

		setView(view);
		// Back presses and outside taps can't close it, so the user leaves through one of the two
		// buttons and the callback hears the choice.
		setCancelable(false);
	}

	private void onSendClick(IndexCallback callback, int index, View view) {
		callback.onRatedWithStore(index,true);

		dismiss();
	}

	private void onDismissClick(IndexCallback callback, int index, View view) {
		callback.onRatedWithStore(index, false);

		dismiss();
	}
}
