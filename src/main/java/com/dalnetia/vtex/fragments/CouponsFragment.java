/*
 * Hosts the coupon screens. A child container shows either the coupon list or an access screen,
 * and the choice depends on whether CouponStore holds a Ci value. This fragment registers itself
 * as the PageActions listener of every child it shows. The children call back into it through
 * showProgress, hideProgress, showCartelMessage, onCancel, onReload and showInstructions to change
 * the progress view, the cartel message or the shown child.
 */
package com.dalnetia.vtex.fragments;

import app.api.CouponStore;
import app.contracts.PageActions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnetia.vtex.activities.CouponsInstructionsActivity;
import com.dalnetia.vtex.views.CouponsCartelMessage;
import com.mercaldas.android.vtex.R;

public class CouponsFragment extends BaseFragment
implements PageActions {
    private RelativeLayout progressView;
    private CouponsCartelMessage couponsCartel;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_coupons, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A child that the fragment manager restores after recreation is a new instance without
        // the listener, so the listener is set again on every resume.
        final ListenerFragment listenerFragment = (ListenerFragment)
            getChildFragmentManager().findFragmentById(R.id.coupons_fragment_contents);
        if (listenerFragment != null) {
            listenerFragment.setListener(this);
        }
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the inherited listener, which must already be set when the view is created.
        listener.stopProgress();
        progressView = view.findViewById(R.id.progress);
        couponsCartel = view.findViewById(R.id.coupons_cartel);

        showCouponsContent();
    }

    private void showFragment(ListenerFragment fragment) {
        fragment.setListener(this);
        // Replace swaps whatever child is in the container for the new one under the tag COUPONS.
        // It fades for entering, leaving and back navigation. commit runs asynchronously.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_out, R.animator.fade_in)
                .replace(R.id.coupons_fragment_contents, fragment, "COUPONS").commit();
    }

    private void resetCoupons() {
        // Clearing both Ci and card makes the next showCouponsContent pick the access screen.
        CouponStore.getInstance(getActivity()).clearCi();
        CouponStore.getInstance(getActivity()).clearCard();
    }

    private void showCouponsContent() {
        if (CouponStore.getInstance(getActivity()).hasCi()) {
            showFragment(new CouponListFragment());
        } else {
            showFragment(new CouponAccessFragment());
        }
    }

    @Override
    public void showInstructions() {
        final Activity activity = getActivity();
        // Started from the activity, so the activity receives the result and this fragment does
        // not.
        activity.startActivityForResult(new Intent(activity, CouponsInstructionsActivity.class), 666);
    }

    @Override
    public void onCancel() {
        resetCoupons();
        showFragment(new CouponAccessFragment());
    }

    @Override
    public void onReload() {
        showCouponList();
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCartelMessage(int textResId) {
        couponsCartel.setText(textResId);
        couponsCartel.show();
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showCouponList() {
        showFragment(new CouponListFragment());
    }
}
