/*
 * Dialog that shows a coupon's own terms followed by the app's general coupon terms text, with a
 * close icon and an accept button that both only dismiss it.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dalnetia.vtex.models.Coupon;
import com.mercaldas.android.vtex.R;

public class CouponTermsDialog extends AlertDialog {

	public CouponTermsDialog(@NonNull Context context, Coupon coupon) {
		super(context);

		String terms = coupon.getTermsAndConditions();

		// Null terms leave only the general text; otherwise a blank line separates them, so "Min.
		// purchase 10" becomes "Min. purchase 10", two line breaks, then the general text.
		if (terms != null)
			terms += "\n\n";
		else
			terms = "";

		terms += context.getResources().getString(R.string.coupons_terms_text);

		View view = LayoutInflater.from(context)
				.inflate(R.layout.custom_coupons_terms_dialog, null);

		ImageView v;
		TextView t;

		v = view.findViewById(R.id.coupons_terms_close);
		Button accept = view.findViewById(R.id.coupons_terms_accept);

		t = view.findViewById(R.id.coupons_terms_text);
		t.setText(terms);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Window w = getWindow();

		// getWindow may return null, in which case the background is left as it is; otherwise it
		// is made transparent so the inflated layout supplies the visible background.
		if (w != null)
			w.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.transparent));

		setView(view);
	}
}
