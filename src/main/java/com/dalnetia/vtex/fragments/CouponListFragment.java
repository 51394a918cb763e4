/*
 * Shows the user's coupons in a two-column grid and handles actions on them. onResume first makes
 * sure a card number is stored, resolving it from the saved ci when missing, and then loads the
 * coupons for that card. Loaded coupons and empty or error messages all go through setupAdapter,
 * which builds the grid once and later swaps data. Through the CouponListener callbacks the user
 * can toggle one coupon, activate all, switch physical printing or open a coupon link. Every
 * network callback returns early when the fragment has no activity.
 */
package com.dalnetia.vtex.fragments;

import app.api.CouponStore;
import app.api.Log;
import app.api.AppUtils;
import app.api.VtexApi;
import app.adapters.CouponAdapter;
import app.contracts.CouponListener;
import app.contracts.ResponseCallback;
import app.service.CouponsService;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Coupon;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.service.response.CIResponse;
import com.dalnetia.vtex.service.response.CouponToggleResponse;
import com.dalnetia.vtex.views.CouponTermsDialog;
import com.dalnetia.vtex.views.CustomAlertDialog;
import com.mercaldas.android.vtex.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CouponListFragment extends ListenerFragment implements CouponListener {

    private RecyclerView couponGrid;
    private CouponAdapter adapter;
    private CustomAlertDialog confirmDialog;

    /**
     * Positions 0 and 1 span both columns (see setupAdapter). Position 0 gets no offsets, position
     * 1 only bottom spacing, and positions 2 onward get lateral offsets and bottom spacing.
     */
    public class CouponSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) > 1) {
                outRect.left = (int)getActivity().getResources().getDimension(R.dimen.coupon_lateral_offset);
                outRect.right = (int)getActivity().getResources().getDimension(R.dimen.coupon_lateral_offset);
                outRect.bottom = (int)getActivity().getResources().getDimension(R.dimen.coupon_vertical_spacing);
            } else if (parent.getChildAdapterPosition(view) == 1) {
                outRect.bottom = (int)getActivity().getResources().getDimension(R.dimen.coupon_vertical_spacing);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without pageActions no view is created, and onResume skips loading for the same reason.
        if (pageActions == null) {
            return null;
        } else {
            return inflater.inflate(R.layout.fragment_coupons_recycler_view, container, false);
        }
    }

    /**
     * Coupons are fetched by card, so a missing card is first resolved from the ci. The load runs
     * on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pageActions == null) {
            return;
        }
        if (CouponStore.getInstance(getActivity()).hasCard()) {
            loadCoupons();
        } else {
            validateClientNumber(CouponStore.getInstance(getActivity()).getCi());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageActions.showProgress();
        couponGrid = view.findViewById(R.id.coupons_grid);
        confirmDialog = new CustomAlertDialog(getActivity());
        confirmDialog.setAcceptButton(R.string.accept, f ->  togglePhysicalImpression(f));
        confirmDialog.setCancelText(R.string.cancel);
    }

    /**
     * The first CIResponse supplies the client number, which is saved as the card before
     * loadCoupons reads it. An empty list or an unauthorized answer shows the no-coupons message.
     */
    private void validateClientNumber(String ci) {
        CouponsService
            .getInstance(getActivity())
            .fetchCiNumbers(ci, new ResponseCallback<List<CIResponse>>() {
                @Override
                public void onResponse(List<CIResponse> response) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.size() > 0) {
                        String clientNumber = response.get(0).getClientNumber();
                        CouponStore.getInstance(getActivity()).setCard(clientNumber);
                        loadCoupons();
                    } else {
                        showNoCoupons();
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The generic error text is replaced by the coupon connection message; any
                    // other error text is shown as given.
                    showEmptyState(getString(R.string.errorOccurred).equals(error)
                            ? getString(R.string.coupons_connection_error)
                            : error);
                }

                @Override
                public void onUnauthorized() {
                    if (getActivity() == null) {
                        return;
                    }
                    showNoCoupons();
                }
            });
    }

    private void loadCoupons() {
        CouponsService
            .getInstance(getActivity())
            .fetchCoupons(CouponStore.getInstance(getActivity()).getCard(), new ResponseCallback<List<Coupon>>() {
                @Override
                public void onResponse(List<Coupon> response) {
                    if (getActivity() == null) {
                        return;
                    }
                    showCoupons(response);
                    pageActions.hideProgress();
                }

                @Override
                public void onError(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    showEmptyState(getString(R.string.errorOccurred).equals(error)
                            ? getString(R.string.coupons_connection_error)
                            : error);
                }

                @Override
                public void onUnauthorized() {
                    if (getActivity() == null) {
                        return;
                    }
                    showNoCoupons();
                }
            });
    }

    @Override
    public void onCouponApplied(Coupon item) {
        CouponTermsDialog dialog = new CouponTermsDialog(getActivity(), item);
        dialog.show();
    }

    @Override
    public void onCouponsLoading() {
        pageActions.showInstructions();
    }

    /**
     * Toggles the coupon at position by sending the opposite of its current enabled flag. On
     * success the local flag is flipped, the returned code is stored when the coupon is now
     * enabled, a banner is shown and only that item is refreshed. Errors and unauthorized answers
     * leave the coupon unchanged.
     */
    @Override
    public void onCouponsLoaded(final String ci, final int position, List<Coupon> coupons) {
        Coupon selected = coupons.get(position);
        CouponsService
            .getInstance(getActivity())
            .toggleCoupon(CouponStore.getInstance(getActivity()).getCard(),
                ci,
                !selected.getEnabled(),
                new ResponseCallback<CouponToggleResponse>() {
                    @Override
                    public void onResponse(CouponToggleResponse response) {
                        if (getActivity() == null) {
                            return;
                        }
                        selected.setEnabled(!selected.getEnabled());
                        if (selected.getEnabled()) {
                            selected.setCouponCode(response.getCouponCode());
                        }
                        pageActions.showCartelMessage(selected.getEnabled()
                                ? R.string.coupons_cartel_activated
                                : R.string.coupons_cartel_deactivated);
                        adapter.notifyCouponChanged(position);
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onUnauthorized() {
                    }
                });
    }

    /**
     * A path ending in "/p" (e.g. "/shirt/p") opens through openProductLink. Otherwise a non-blank
     * query opens a search, and a link with neither does nothing.
     */
    @Override
    public void onCouponError(String couponHref) {
        try {
            // A path ending in "/p" (e.g. "/shirt/p") opens through openProductLink. Otherwise a
            // non-blank query opens a search, and a link with neither does nothing.
            URL url = new URL(couponHref);
            String path = url.getPath();
            if (path.endsWith("/p")) {
                listener.openProductLink(path);
            } else if (!AppUtils.isBlank(url.getQuery())) {
                listener.showQueryResults(new SearchQueryParams(VtexApi.getSearchPath(url)), null);
            }
        } catch (MalformedURLException e) {
            // A link that cannot be parsed is only logged.
            Log.logDebugWithThrowable("CouponsSelection", "An exception was caught when opening coupon link.", e);
        }
    }

    private void showCoupons(List<Coupon> response) {
        setupAdapter(response, getString(R.string.coupons_coupons_not_found));
    }

    private void showNoCoupons() {
        showEmptyState(getString(R.string.coupons_coupons_not_found));
    }

    /**
     * Shows an empty grid with the message and ends the progress indicator.
     */
    private void showEmptyState(String message) {
        setupAdapter(new ArrayList<>(), message);
        pageActions.hideProgress();
    }

    private void setupAdapter(List<Coupon> coupons, String message) {
        // The layout manager, decoration and adapter are set once per view. Later calls only swap
        // data, so decorations never stack.
        if (adapter != null && couponGrid.getAdapter() == adapter) {
            adapter.updateCoupons(coupons, message);
        } else {
            adapter = new CouponAdapter(coupons, this, message);
            // Two columns with the first two positions at full width, so a list of five items lays
            // out as 0, 1, then 2–3 side by side, then 4.
            GridLayoutManager gridManager = new GridLayoutManager(getActivity(), 2);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < 2 ? 2 : 1;
                }
            });
            couponGrid.setLayoutManager(gridManager);
            CouponSpacingDecoration itemDecoration = new CouponSpacingDecoration();
            couponGrid.addItemDecoration(itemDecoration);
            couponGrid.setAdapter(adapter);
        }
    }

    /**
     * Runs when the confirm dialog is accepted. It sends the opposite of the adapter's isLoading
     * flag for the stored ci, and only a successful answer flips that flag. Every outcome hides
     * the progress indicator.
     */
    private void togglePhysicalImpression(View answer) {
        pageActions.showProgress();
        confirmDialog.dismiss();
        String clientCI = CouponStore.getInstance(getActivity()).getCi();
        CouponsService
            .getInstance(getActivity())
            .updateImpression(clientCI, !adapter.isLoading(), new ResponseCallback<CouponToggleResponse>() {
                @Override
                public void onResponse(CouponToggleResponse response) {
                    if (getActivity() == null) {
                        return;
                    }
                    adapter.setLoading(!adapter.isLoading());
                    pageActions.hideProgress();
                }

                @Override
                public void onError(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    pageActions.hideProgress();
                }

                @Override
                public void onUnauthorized() {
                    if (getActivity() == null) {
                        return;
                    }
                    pageActions.hideProgress();
                }
            });
    }

    /**
     * The dialog text follows the adapter's isLoading flag: false asks to enable physical
     * printing, true to disable it. Accepting leads to togglePhysicalImpression.
     */
    @Override
    public void onCouponRemoved() {
        int messageRes = !adapter.isLoading() ? R.string.coupons_enable_physical_print : R.string.coupons_disable_physical_print;
        confirmDialog.setDescription(messageRes);
        confirmDialog.show();
    }

    /**
     * Activates all coupons for the stored ci. Success marks every coupon enabled and shows a
     * banner. An error or unauthorized answer marks every coupon disabled in the adapter and shows
     * a toast.
     */
    @Override
    public void onCouponsCleared() {
        CouponsService
            .getInstance(getActivity())
            .activateCoupon(CouponStore.getInstance(getActivity()).getCi(), new ResponseCallback<CouponToggleResponse>() {
                @Override
                public void onResponse(CouponToggleResponse response) {
                    activateAllCouponsResponse(true);
                }

                @Override
                public void onError(String error) {
                    Log.logTagged("CouponsSelection", "Activate all coupons failed: " + error);
                    activateAllCouponsResponse(false);
                }

                @Override
                public void onUnauthorized() {
                    activateAllCouponsResponse(false);
                }

                private void activateAllCouponsResponse(boolean stateUpdate) {
                    if (getActivity() == null) {
                        return;
                    }
                    adapter.setAllEnabled(stateUpdate);
                    if (stateUpdate) {
                        pageActions.showCartelMessage(R.string.coupons_cartel_all_activated);
                    } else {
                        Toast.makeText(getActivity(), R.string.activate_all_coupons_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }
}
