/*
 * Shows one past order, identified by an id in the arguments, and lets a signed-in user copy its
 * items back into the cart. After the view is created it checks sign-in and fetches the order
 * through VtexApi. On success it renders the item list, header and details on the UI thread, and
 * failed fetches are retried after growing delays. The repeat button adds the order's SKUs that
 * pass the cart-type filter to the Cart singleton. It then refreshes and restores the cart through
 * the listener and compares cart quantities with the order to pick a result message or an
 * out-of-stock dialog. Sign-out, pause and reset all leave the page through listener.goBack.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.CatalogState;
import app.api.VtexApi;
import app.contracts.ProductPricing;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Order;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.OutOfStockDialog;
import com.dalnetia.vtex.views.RepeatOrderCartelMessage;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

public class OrderPageFragment extends BaseFragment {
    /**
     * Read from the "o" argument in onCreate. It stays null when newInstance got null and is
     * passed to fetchOrder as is.
     */
    private String orderId;
    /**
     * Set only after a successful fetch. The repeat button does nothing while it is null.
     */
    private Order order;
    private RepeatOrderCartelMessage repeatOrderMessage;
    private AnimationAdapter itemsAdapter;
    /**
     * Counts reload attempts after errors and picks the retry delay. Nothing in this class resets
     * it.
     */
    private int retryCount = 0;

    public static OrderPageFragment newInstance(String orderId) {
        final OrderPageFragment fragment = new OrderPageFragment();
        // With a null id no arguments bundle is attached, so onCreate leaves orderId unset.
        if (orderId != null) {
            final Bundle args = new Bundle();
            args.putString("o", orderId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderId = getArguments().getString("o", null);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_order_page, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With the adapter dropped, onFragmentHidden skips notifications while no view exists.
        itemsAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks see null and return early in loadOrder, in the fetch
        // callback and in the restore callback.
        listener = null;

        // Reset the private child fragment manager through reflection
        try {
            // Clears the platform Fragment's private child manager field through reflection. A
            // missing field or denied access is rethrown unchecked, so detach then fails with a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Signed-out users are sent back before any view lookup or network call.
        if (!User.isLogged(getActivity())) {
            listener.goBack();
            return;
        }

        repeatOrderMessage = view.findViewById(R.id.repeat_order_message);

        listener.onFragmentStarted("ORDERS");
        view.findViewById(R.id.repeat_order_button).setOnClickListener(this::onRepeatOrderClicked);

        loadOrder();
    }

    @Override
    public boolean keepsBackStack() {
        return true;
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onUserStateChanged() {
        if (!User.isLogged(getActivity())) {
            listener.goBack();
        }
    }

    @Override
    public void onFragmentPaused() {
        listener.goBack();
    }

    @Override
    public void onFragmentHidden() {
        // Redraws the rows only while a view exists, since onDestroyView nulls the adapter.
        if (itemsAdapter != null) itemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetState() {
        listener.goBack();
    }

    private void loadOrder() {
        // With no listener, as after onDetach, no request starts. This also ends any chain of
        // retries.
        if (listener == null) return;
        listener.startProgress();
        VtexApi.fetchOrder(getActivity(), orderId, new ResponseCallback<Order>() {
            @Override
            public void onResponse(Order response) {
                // A null order is treated as not found, and the page closes instead of retrying.
                if (response == null) {
                    if (listener != null) listener.goBack();
                    return;
                }
                // Stored on the callback's thread before rendering is posted to the UI thread.
                order = response;
                runOnUiThreadSafely(() -> renderOrder(response));
            }

            @Override
            public void onError(String errorMessage) {
                // Errors take the retry path and show no message to the user.
                onLoadError();
            }

            @Override
            public void onUnauthorized() {
                if (listener != null) listener.requestSignIn("ORDERS");
            }

            private void renderOrder(Order order) {
                // Every pricing hook returns 0. The list-price and product hooks also set the
                // catalog flag and pass the id to openProductById.
                itemsAdapter = AppUtils.createProductAdapter(
                    getView(),
                    order.getProductList(),
                    R.id.orderItems,
                    R.id.orderItemProgress,
                    "ORDERS",
                    true,
                    listener,
                    new ProductPricing() {
                        @Override
                        public int subtractOne(Sku sku) {
                            return 0;
                        }

                        @Override
                        public int addOne(Sku sku) {
                            CatalogState.getInstance().setFlag(true);
                            listener.openProductById(sku.getProductId());
                            return 0;
                        }

                        @Override
                        public void onProductClicked(Product product) {
                            CatalogState.getInstance().setFlag(true);
                            listener.openProductById(product.getId());
                        }

                        @Override
                        public int addOneAt(int productId) {
                            return 0;
                        }

                        @Override
                        public int subtractOneAt(int productId) {
                            return 0;
                        }
                    },
                    false
                );
                // The adapter is created first, then the header and details, and stopProgress is
                // called last.
                fillOrderHeader();
                fillOrderDetails();
                listener.stopProgress();
            }
        });
    }

    private void retryLoad() {
        // Incremented before reloading, so each failure's delay depends on how many retries came
        // before it.
        retryCount++;
        loadOrder();
    }

    private void onLoadError() {
        // Handler() binds to the looper of the thread that creates it, so scheduling happens on
        // the UI thread. When the activity is gone nothing is scheduled and the retries stop.
        runOnUiThreadSafely(this::scheduleRetry);
    }

    private void scheduleRetry() {
        // Wait longer as retries accumulate
        final int retryAfter = retryCount > 5 ? 10 : retryCount > 2 ? 3 : 1;
        new Handler().postDelayed(() -> retryLoad(), retryAfter * 1000);
    }

    private void onCancelOrderClicked(View ignored) {
        if (listener != null) {
            listener.showCancelOrderPage();
        }
    }

    private void onRepeatOrderClicked(View ignored) {
        // order is null until the fetch succeeds, so taps before then are ignored.
        if (order == null) return;
        repeatOrder();
    }

    private void repeatOrder() {
        // When the express cart is already full nothing is added, and showCartLimitMessage(false)
        // shows the reached message.
        if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
            showCartLimitMessage(false);
            return;
        }

        ArrayList<Sku> orderSkus = order.getSkuList();
        // Raw list of the order's SKUs that fit the current cart type. It may be shorter than the
        // order, which is checked after the loop.
        List filteredSkus = Cart.getInstance().filterByCartType(orderSkus);
        boolean cartLimitReachedForAtLeastOneItem = false;
        boolean hasCrossDelivery = false;
        boolean locationOverrideEnabled = StoreConfig.getComponent().isLocationOverride();
        for (int index = 0; index < filteredSkus.size(); index++) {
            Sku sku = (Sku) filteredSkus.get(index);
            // With location override, each SKU's limit is checked before its quantity is added,
            // and the add's result is not used.
            if (locationOverrideEnabled) {
                cartLimitReachedForAtLeastOneItem |= Cart.getInstance().isSkuCartLimitExceeded(sku);
                Cart.getInstance().addItemQuantity(sku, getActivity(), true);
            } else {
                // True only for the last SKU. With three SKUs the flags are false, false, true.
                boolean addItemToCart = index == filteredSkus.size() - 1;
                int quantity = Cart.getInstance().addItem(sku, getActivity(), addItemToCart, true);
                // A returned quantity below the SKU's selected quantity means the cart took fewer.
                // For example, asking for 4 and getting 2 sets the flag.
                cartLimitReachedForAtLeastOneItem |= quantity < sku.getSelectedQuantity();
            }
            hasCrossDelivery |= sku.hasCrossDelivery();
        }

        if (cartLimitReachedForAtLeastOneItem) {
            showCartLimitReachedToast();
        }

        // A size difference means the cart-type filter dropped SKUs, and that case gets its own
        // dialog.
        if (filteredSkus.size() != order.getSkuList().size()) {
            showCartLimitDialog(false);
        }

        if (hasCrossDelivery) {
            AppUtils.showCrossDeliveryDialog(getActivity(), false, null);
        }

        listener.startProgress();
        // The repeated-items check runs only after the listener reports the refreshed cart. It
        // gets the filtered list, so dropped SKUs are not counted as missing.
        listener.refreshCartThen(() -> checkRepeatedItems(filteredSkus));
    }

    private void checkRepeatedItems(List skus) {
        // On a successful restore, the comparison with the order is posted to the UI thread, but
        // only while the listener is still set.
        Cart.getInstance().restore(getActivity(), true, new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Boolean restored) {
                if (listener == null) return;
                runOnUiThreadSafely(() -> checkCartItems(skus));
            }

            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onUnauthorized() {
                if (listener != null) listener.signOutIfSessionExpired();
            }

            private void checkCartItems(List skus) {
                LinkedHashMap<String, Sku> cartItems = Cart.getInstance().getItems();
                List<Sku> outOfStockSkus = new ArrayList<>();
                boolean allItemsMissing = true;
                boolean someItemsMissing = false;
                for (Sku sku : (List<Sku>) skus) {
                    // Cart items are keyed by SKU id, and an absent key counts the SKU as out of
                    // stock.
                    Sku cartItem = cartItems.get(sku.getId());
                    boolean repeated = false;
                    if (cartItem != null) {
                        // A SKU counts as repeated only if the cart holds at least the order's
                        // quantity. Order 3 with cart 2 is not repeated, but it is not out of
                        // stock either.
                        repeated = cartItem.getSelectedQuantity() >= sku.getSelectedQuantity();
                    } else {
                        outOfStockSkus.add(sku);
                    }
                    // allItemsMissing stays true only if no SKU was repeated, and someItemsMissing
                    // turns true if any SKU was not. With an empty list the first stays true and
                    // the second stays false.
                    allItemsMissing &= !repeated;
                    someItemsMissing |= !repeated;
                }
                listener.stopProgress();
                RepeatOrderCartelMessage.RepeatOrderStatus status = RepeatOrderCartelMessage.RepeatOrderStatus.ALL_ADDED;
                // Only verified users can get something other than ALL_ADDED. Out-of-stock SKUs
                // come first and show a dialog instead of the cartel message. For example, SKU A
                // with cart 2 for order 2 and SKU B with cart 1 for order 3 give ANY_MISSING, and
                // an empty list gives ALL_MISSING.
                if (StoreConfig.getComponent().isVerifiedUser()) {
                    if (!outOfStockSkus.isEmpty()) {
                        new OutOfStockDialog(getActivity(), outOfStockSkus, allItemsMissing).show();
                        return;
                    } else if (allItemsMissing) {
                        status = RepeatOrderCartelMessage.RepeatOrderStatus.ALL_MISSING;
                    } else if (someItemsMissing) {
                        status = RepeatOrderCartelMessage.RepeatOrderStatus.ANY_MISSING;
                    }
                }
                repeatOrderMessage.setResult(status);
                repeatOrderMessage.show();
            }
        });
    }

    private void fillOrderHeader() {
        final View rootView = getView();
        // Returns quietly when the view is gone, so a late render changes nothing.
        if (rootView == null) return;
        final TextView orderDateView =
            ((TextView) rootView.findViewById(R.id.orderDate));
        // Blank values show a dash instead of empty text.
        orderDateView.setText(AppUtils.isBlank(order.getFormattedDate()) ?
                "-" : order.getFormattedDate());
        final TextView orderIdView =
            ((TextView) rootView.findViewById(R.id.orderId));
        // Default mode shows the raw order id. Other modes show the sequence, or a dash when it is
        // blank.
        if (StoreConfig.getComponent().isDefaultMode()) {
            orderIdView.setText(order.getId());
        } else {
            orderIdView.setText(AppUtils.isBlank(order.getSequence()) ? "-" : order.getSequence());
        }
        ((TextView) rootView.findViewById(R.id.orderStatus))
            .setText(order.getStatus());
        ((TextView) rootView.findViewById(R.id.userEmail))
            .setText(order.getUserEmail());
        ((TextView) rootView.findViewById(R.id.orderPayment))
            .setText(AppUtils.isBlank(order.getPaymentName()) ? "-" : order.getPaymentName());
        ((TextView) rootView.findViewById(R.id.totalPaymentMethod))
            .setText(StoreConfig.getComponent().formatPrice(order.getTotal()));
        ((TextView) rootView.findViewById(R.id.orderTotal))
            .setText(StoreConfig.getComponent().formatPrice(order.getTotal()));
        // Besides resizing the bullets, this recolors the status text set above.
        updateStatusBullets(rootView);
    }

    private void fillOrderDetails() {
        final View rootView = getView();
        if (rootView == null) return;
        // Label shown instead of a price when shipping is exactly zero.
        final String free = getResources().getString(R.string.free);
        ((TextView) rootView.findViewById(R.id.userName))
                .setText(order.getUserName());
        ((TextView) rootView.findViewById(R.id.userPhone))
                .setText(order.getUserPhone());
        ((TextView) rootView.findViewById(R.id.receiverName))
                .setText(getString(R.string.receiverName, order.getReceiverName()));
        ((TextView) rootView.findViewById(R.id.deliveryWindow))
                .setText(order.getDeliveryWindow());
        ((TextView) rootView.findViewById(R.id.orderCourier))
                .setText(order.getCourier());
        ((TextView) rootView.findViewById(R.id.shippingFee))
                .setText((order.getShipping() == 0f) ?
                        free : StoreConfig.getComponent().formatPrice(order.getShipping()));
        ((TextView) rootView.findViewById(R.id.shippingStreet))
                .setText(order.getShippingStreet());
        ((TextView) rootView.findViewById(R.id.orderSubtotal))
                .setText(StoreConfig.getComponent().formatPrice(order.getSubtotal()));
        ((TextView) rootView.findViewById(R.id.orderShippingValue))
                .setText(order.getShipping() == 0f ?
                        free : StoreConfig.getComponent().formatPrice(order.getShipping()));

        // The tax row is only ever made visible here and never hidden. When sync is off and the
        // tax is zero or less, the row keeps the state it has in the layout.
        if (StoreConfig.getComponent().isSyncEnabled() || order.getTax() > 0) {
            rootView.findViewById(R.id.orderTaxWrapper).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.orderTax)).setText(StoreConfig.getComponent().formatPrice(order.getTax()));
        }

        // The discount and change rows appear for any non-zero amount, negative ones included, and
        // their text is set either way.
        rootView.findViewById(R.id.orderDiscountsWrapper).setVisibility(
                order.getDiscounts() != 0f ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.orderDiscounts))
                .setText(StoreConfig.getComponent().formatPrice(order.getDiscounts()));
        rootView.findViewById(R.id.orderChangeWrapper).setVisibility(
            (order.getChange() != 0f) ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.orderChange))
            .setText(StoreConfig.getComponent().formatPrice(order.getChange()));
        if (AppUtils.isBlank(order.getNote())) {
            rootView.findViewById(R.id.orderNoteWrapper).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.orderNoteWrapper).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.orderNote)).setText(order.getNote());
        }
    }

    private void updateStatusBullets(View rootView)
    {
        // Any exception, such as a missing view or an unexpected layout params type, is swallowed.
        // Whatever was already applied stays as it is.
        try {
            final Activity activity = getActivity();
            final View cancelInfoView = rootView.findViewById(R.id.cancel);
            final View billedBullet = rootView.findViewById(R.id.order_status_billed);
            final View cancelledBullet = rootView.findViewById(R.id.order_status_cancelled);
            final View inProgressBullet = rootView.findViewById(R.id.order_status_in_progress);
            // Dimensions are truncated to int pixels. A selected bullet becomes a square of the
            // large size, and the others use the small height and width.
            final int bulletSmallHeight = (int) getResources().getDimension(R.dimen.orderPageBulletHeight);
            final int bulletSmallWidth = (int) getResources().getDimension(R.dimen.orderPageBulletWidth);
            final int bulletLargeDimension = (int) getResources().getDimension(R.dimen.orderPageBulletOn);

            // The text color tries billed first, then in progress. Otherwise it uses the cancelled
            // color, which also applies when no bullet is selected.
            billedBullet.setSelected(order.isBilled());
            cancelledBullet.setSelected(order.isCancelled());
            inProgressBullet.setSelected(order.isInProgress());
            ((TextView) rootView.findViewById(R.id.orderStatus)).setTextColor(
                ContextCompat.getColor(
                    activity,
                    billedBullet.isSelected() ?
                    R.color.billedBullet :
                    inProgressBullet.isSelected() ? R.color.inProgressBullet : R.color.cancelledBullet
                )
            );

            final LinearLayout.LayoutParams billedBulletParams =
                    (LinearLayout.LayoutParams) billedBullet.getLayoutParams();
            billedBulletParams.height =
                    billedBullet.isSelected() ? bulletLargeDimension : bulletSmallHeight;
            billedBulletParams.width =
                    billedBullet.isSelected() ? bulletLargeDimension : bulletSmallWidth;
            billedBullet.setLayoutParams(billedBulletParams);

            final LinearLayout.LayoutParams cancelledBulletParams =
                    (LinearLayout.LayoutParams) cancelledBullet.getLayoutParams();
            cancelledBulletParams.height =
                    cancelledBullet.isSelected() ? bulletLargeDimension : bulletSmallHeight;
            cancelledBulletParams.width =
                    cancelledBullet.isSelected() ? bulletLargeDimension : bulletSmallWidth;
            cancelledBullet.setLayoutParams(cancelledBulletParams);

            final LinearLayout.LayoutParams inProgressBulletParams =
                    (LinearLayout.LayoutParams) inProgressBullet.getLayoutParams();
            inProgressBulletParams.height =
                    inProgressBullet.isSelected() ? bulletLargeDimension : bulletSmallHeight;
            inProgressBulletParams.width =
                    inProgressBullet.isSelected() ? bulletLargeDimension : bulletSmallWidth;
            inProgressBullet.setLayoutParams(inProgressBulletParams);

            // The cancel link appears only for orders that are not cancelled, and only when the
            // store config has an assets URL.
            if (!cancelledBullet.isSelected() && StoreConfig.getComponent().hasAssetsUrl()) {
                cancelInfoView.setVisibility(View.VISIBLE);
                cancelInfoView.setOnClickListener(this::onCancelOrderClicked);
            } else {
                cancelInfoView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }
}
