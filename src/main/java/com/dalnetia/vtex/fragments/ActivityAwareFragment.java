/*
 * Base fragment for the platform Fragment class. It shows short toasts and a cart-limit dialog,
 * and it keeps a SearchView listener that is taken from the hosting context when attached. Both
 * toast methods cancel whichever toast is still showing before they show a new one. They use two
 * fields for this. runOnUiThreadSafely posts work to the activity's UI thread, but only while the
 * activity is present and not finishing.
 */
package com.dalnetia.vtex.fragments;

import app.api.AndroidSdk;
import app.contracts.SearchView;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.widget.Toast;

import com.dalnetia.vtex.views.CartLimitDialog;
import com.mercaldas.android.vtex.R;

abstract class ActivityAwareFragment extends Fragment {
	/**
	 * Set only by attachListener, and only when the hosting context implements SearchView.
	 * Otherwise it keeps its previous value, which may be null.
	 */
	protected SearchView listener;
	private Toast cartLimitToast, toast;

    /**
     * Cancels a toast from either field first, so at most one of these toasts is on screen. The
     * new toast is kept in the general field.
     */
    private void showToast(final int message) {
        if (cartLimitToast != null) {
            cartLimitToast.cancel();
        }
        if (toast != null) {
            toast.cancel();
        }
        this.toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        this.toast.show();
    }

	protected void showCartLimitDialog(boolean isRestore) {
        new CartLimitDialog(getActivity(), isRestore).show();
    }

	protected void showCheckoutLimitMessage() {
		showToast(R.string.express_mode_cart_limit_exceeded_for_checkout_message);
	}

    protected void showCartLimitMessage(boolean isRestore) {
        // isRestore true picks the adjust message and false picks the reached message.
        final int message = isRestore ?
            R.string.express_mode_cart_limit_adjust_message :
            R.string.express_mode_cart_limit_reached_message;
        showToast(message);
    }

    /**
     * Same cancel-then-show steps as showToast, but the new toast is kept in the cart-limit field.
     */
    protected void showCartLimitReachedToast() {
        if (cartLimitToast != null) {
            cartLimitToast.cancel();
        }
        if (toast != null) {
            toast.cancel();
        }
        this.cartLimitToast = Toast.makeText(getActivity(), R.string.cart_limit_reached_message, Toast.LENGTH_LONG);
        this.cartLimitToast.show();
    }

	protected void attachListener(Context context) {
        if (context instanceof SearchView) {
            listener = (SearchView) context;
        }
    }

	protected void runOnUiThreadSafely(Runnable runnable) {
		final Activity activity = getActivity();
		// Drops the runnable when the fragment is detached or its activity is finishing, so late
		// callbacks never touch a closing UI.
		if (activity == null || activity.isFinishing()) return;
		activity.runOnUiThread(runnable);
	}

	@TargetApi(23)	@Override	public void onAttach(Context context) {
		super.onAttach(context);
		attachListener(context);
	}

    @Override	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach(Context) already attaches the listener on newer platforms
		if (AndroidSdk.isApi23OrLater()) return;
		attachListener(activity);
	}
}
