/*
 * Base dialog that explains why a permission is needed: title, description, icon and button texts
 * come from resource ids, and the subclass supplies the permission name. The hosting context must
 * implement Listener; confirm and reject each pass the permission name to it and then dismiss.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mercaldas.android.vtex.R;

public abstract class PermissionRationaleDialog extends AlertDialog {

	public interface Listener {
		void onPermissionAccepted(String permission);
		void onPermissionRejected(String permission);
	}

	/**
	 * Resolves the description resource to a string and delegates, so both constructors build the
	 * same dialog.
	 */
	protected PermissionRationaleDialog(
			Context context,
			int title,
			int description,
			int confirm,
			int reject,
			int icon) {
		this(context, title, context.getString(description), confirm, reject, icon);
	}

	protected PermissionRationaleDialog(
			Context context,
			int title,
			String description,
			int confirm,
			int reject,
			int icon) {

		super(context);

		// Checked at construction, so a host that doesn't implement Listener fails as soon as the
		// dialog is created rather than at the first tap.
		if (!(context instanceof Listener))
			throw new ClassCastException("Hosting context must implement PermissionRationaleDialog.Listener interface.");

		Listener listener = (Listener) context;

		View view = LayoutInflater.from(context).inflate(R.layout.permissions_rationale_dialog, null);

		TextView titleView = view.findViewById(R.id.permissions_rationale_dialog_title);
		TextView descriptionView = view.findViewById(R.id.permissions_rationale_dialog_description);
		ImageView iconView = view.findViewById(R.id.permissions_rationale_dialog_icon);

		titleView.setText(title);
		descriptionView.setText(description);
		iconView.setImageResource(icon);

		TextView rejectView = view.findViewById(R.id.permissions_rationale_dialog_reject);

		rejectView.setText(reject);
		rejectView.setOnClickListener(v -> onRejectClick(listener, v));

		TextView confirmView = view.findViewById(R.id.permissions_rationale_dialog_confirm);

		confirmView.setText(confirm);
		confirmView.setOnClickListener(v -> onConfirmClick(listener, v));

		// Not cancelable, so back presses and outside taps do nothing and the user leaves through
		// confirm or reject.
		setCancelable(false);
		setView(view);
	}

	private void onRejectClick(Listener listener, View view) {
		listener.onPermissionRejected(getPermissionName());
		dismiss();
	}

	private void onConfirmClick(Listener listener, View view) {
		listener.onPermissionAccepted(getPermissionName());
		dismiss();
	}

	/**
	 * Package-private, so subclasses must live in this package; the value is passed unchanged to
	 * the listener.
	 */
	abstract String getPermissionName();
}
