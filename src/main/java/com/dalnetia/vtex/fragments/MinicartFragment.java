/*
 * Drives a minicart panel that lists cart SKUs, shows totals and minimum-order and free-shipping
 * progress, and enables or disables the checkout buttons. Resuming or opening the panel calls
 * refreshCart or toggleMinicart, which may reload promotions first and then start a chain:
 * refreshCartData, loadMinimumCartValue, loadMinimumFreeShipping, simulateCart, and then
 * applySimulationResult through runOnUiThreadSafely, with one optional finalize action passed down
 * every stage. A stage that fails goes through fallbackAfterError and scheduleRetry back to
 * refreshCartData after a delay that grows with the retry count. The in-flight calls, the adapter
 * and the counters are static, so all instances share them and a new request cancels the previous
 * one. findMinicartView must run before refreshCart or toggleMinicart do anything.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.Log;
import app.api.PromotionCache;
import app.api.ViewAnimations;
import app.adapters.CartItemsAdapter;
import animations.ProgressBarAnimation;
import app.service.PromotionService;
import app.contracts.ActionResponseCallback;
import app.contracts.PairListener;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;
import app.ui.holders.MinicartItemHolder;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.CustomAlertDialog;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FeatureFlags;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MinicartFragment extends ActivityAwareFragment {
    /**
     * Milliseconds that must pass after the last marked action before the timer shows the
     * totalizers again. With a 1000 ms check interval, they reappear between 3 and about 4 seconds
     * after the user's last scroll or cart edit.
     */
    private static final int TOTALIZERS_HIDE_DELAY = 3000;
    private static final int TOTALIZERS_CHECK_INTERVAL = 1000;
    /**
     * Static, so every instance of this fragment sees the same adapter. It is null until
     * updateCartView first builds it, and resetCart and refreshCart treat null as "no list shown
     * yet".
     */
    public static CartItemsAdapter itemsAdapter;
    /**
     * The simulation request in flight, if any. Because it is static, a simulation started from
     * anywhere cancels the previous one. Both callbacks set it back to null.
     */
    private static Call simulateCall;
    /**
     * Counts simulation responses that came back without items. simulateCart checks it before each
     * request: once it is above 2, it shows the timeout dialog and resets it to 0. A parsed
     * non-empty response also resets it.
     */
    private static int failureCount;
    /**
     * Picks the delay in scheduleRetry. It rises by one per retry and returns to 0 after a
     * successful simulation.
     */
    private static int retryCount;
    /**
     * Set by clearCart so that the chain stages stop issuing requests. refreshCart and
     * toggleMinicart clear it before loading again.
     */
    private boolean skipSimulation;
    /**
     * Starts true so that the timer's showTotalizers(false) does nothing until a scroll has hidden
     * the totalizers.
     */
    private boolean totalizersVisible;
    /**
     * Blocks repeated hide animations while scroll events keep arriving. Only the timer's
     * onInactive resets it.
     */
    private boolean totalizersAnimating;
    private View minicartView, minimumCartValueView, blankSeparator, totalizersView, totalizersBackground, footer, footerShadow, checkoutButton, buyButton, emptyCartView, emptyCartText, totalizersLoading, freeShippingWrapper, saveCartButton;
    private TextView minicartTotalText, taxesText, subtotalText, discountsText, totalText;
    private ProgressBar minimumCartProgress, freeShippingProgress;
    private RecyclerView itemsList;
    private ImageView minicartIcon;
    private TextView minimumCartValueText;
    private TextView minicartQuantity, freeShippingText;
    /**
     * -1 until the server answers. isBelowMinimumCart and the separator treat any value of 0 or
     * less as "no minimum".
     */
    protected double minimumCartValue = -1;
    /**
     * -1 until loaded. A loaded 0 makes isBelowMinimumCart true whenever a minimum cart value
     * exists.
     */
    private double minimumFreeShippingValue = -1;
    /**
     * -1 means no pending inactivity check. The timer compares it with the current time and resets
     * it after re-showing the totalizers.
     */
    private long lastActionTime = -1;
    private static Call minimumCartValueCall, freeShippingCall;
    /**
     * Rows from the last simulation, in response order. While it is empty, getCartItems falls back
     * to the Cart singleton's items.
     */
    private final List<Sku> cartSkus = new ArrayList<>();
    /**
     * Lets a row tap call onPairSelected only once per opening. toggleMinicart sets it back to
     * true when the panel opens.
     */
    private boolean canSimulate = true;
    private Timer inactiveTimer;
    /**
     * The last computed total. Simulation totals set it, or it is summed from the SKUs when auto
     * refresh is off.
     */
    protected Float total= 0f;

    /**
     * Totalizers begin as visible with simulation allowed, which matches the layout's initial
     * state.
     */
    public MinicartFragment() {
        totalizersVisible = true;
        skipSimulation = false;
        totalizersAnimating = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_minicart, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host callback so later async results cannot reach a detached activity through
        // it.
        listener = null;
        try {
            // Sets the platform Fragment's private child fragment manager field to null by
            // reflection. The next attach therefore does not reuse the old instance.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // If the field does not exist on the running platform, or cannot be written, the
            // detach fails with an unchecked exception instead of continuing silently.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. It returns early until findMinicartView has located the panel.
        refreshCart();
    }

    @Override
    public void onDestroyView() {
        // The timer task posts UI work against this view hierarchy, so it is cancelled and dropped
        // before the views go away.
        if (inactiveTimer != null) {
            inactiveTimer.cancel();
            inactiveTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        totalizersView = view.findViewById(R.id.cartTotalizers);
        totalizersBackground = view.findViewById(R.id.totalizersBackground);
        discountsText = view.findViewById(R.id.totalizersDiscounts);
        subtotalText = view.findViewById(R.id.totalizersSubtotal);
        taxesText = view.findViewById(R.id.totalizersTaxes);
        totalText = view.findViewById(R.id.totalizersTotal);
        totalizersLoading = view.findViewById(R.id.totalizersLoading);
        footer = view.findViewById(R.id.minicartFooter);
        footerShadow = view.findViewById(R.id.minicartFooterShadow);
        minimumCartValueText = view.findViewById(R.id.minimumMinicartValueText);
        minimumCartValueView = view.findViewById(R.id.minimumCartValue);
        minimumCartProgress = view.findViewById(R.id.minimumMinicartValueProgress);
        blankSeparator = view.findViewById(R.id.blankSeparator);
        checkoutButton = view.findViewById(R.id.checkoutButton);
        buyButton = view.findViewById(R.id.totalizersBuy);
        emptyCartView = view.findViewById(R.id.emptyCart);
        emptyCartText = view.findViewById(R.id.emptyCartText);
        itemsList = view.findViewById(R.id.minicartItemsWrapper);
        minicartTotalText = view.findViewById(R.id.minicartTotal);
        freeShippingText = view.findViewById(R.id.minimumFreeShippingText);
        freeShippingProgress = view.findViewById(R.id.minimumFreeShippingProgress);
        freeShippingWrapper = view.findViewById(R.id.minimumFreeShippingWrapper);
        saveCartButton = view.findViewById(R.id.save_cart_in_shopping_list_button);

        // With email opt-in, the save button appears only if simulated SKUs already exist when the
        // view is created. Otherwise it stays hidden until showItems.
        if (StoreConfig.getComponent().isEmailOptIn()) {
            saveCartButton.setVisibility(cartSkus.isEmpty() ? View.GONE : View.VISIBLE);
            saveCartButton.setOnClickListener(this::onSaveCartClick);
        } else {
            saveCartButton.setVisibility(View.GONE);
        }

        // Both buttons end in goToCheckout, which checks the express-mode limit before starting
        // checkout.
        checkoutButton.setOnClickListener(this::onBuyClick);
        buyButton.setOnClickListener(this::onCheckoutClick);
        emptyCartView.setOnClickListener(this::onEmptyCartClick);

        // This only acts for skip-cache stores. A drag or fling, or any downward scroll, records
        // the action time and slides the totalizers away, and the timer brings them back later.
        itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE && StoreConfig.getComponent().isSkipCache()) {
                    markActionTime();
                    totalizersVisible = false;
                    hideTotalizers();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the list content moved up, so the user is scrolling toward
                // later rows.
                if (dy > 0 && StoreConfig.getComponent().isSkipCache()) {
                    markActionTime();
                    totalizersVisible = false;
                    hideTotalizers();
                }
            }
        });

        if (StoreConfig.getComponent().isSkipCache()) {
            inactiveTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Example: with an action at 10000 ms, a tick at 12500 ms does nothing (2500 <
                    // 3000), while a tick at 13000 ms re-shows the totalizers. A value of -1 skips
                    // the check.
                    if (lastActionTime != -1 && System.currentTimeMillis() - lastActionTime >= TOTALIZERS_HIDE_DELAY) {
                        // The TimerTask runs on the timer's own thread, so view work is handed to
                        // runOnUiThreadSafely.
                        runOnUiThreadSafely(this::onInactive);
                    }
                }

                // Clears the animating flag so the next scroll can hide the panel again. It sets
                // lastActionTime to -1 so the show happens only once per idle period.
                private void onInactive() {
                    totalizersAnimating = false;
                    showTotalizers(false);
                    lastActionTime = -1;
                }
            };
            // The first check comes 1 s after creation and then every 1 s until onDestroyView
            // cancels it.
            inactiveTimer.scheduleAtFixedRate(timerTask, TOTALIZERS_CHECK_INTERVAL, TOTALIZERS_CHECK_INTERVAL);
        } else {
            totalizersView.setVisibility(View.GONE);
        }
    }

    private void onSaveCartClick(View view) {
        // Passes the live simulated list. The button is shown only when that list is non-empty.
        listener.addSkusToShoppingList(cartSkus);
    }

    private void onBuyClick(View view) {
        goToCheckout();
    }

    private void onCheckoutClick(View view) {
        goToCheckout();
    }

    private void onEmptyCartClick(View view) {
        clearCart();
    }

    /**
     * Retry cart update after failures.
     */
    private void retryUpdate(Runnable onFinalizeAction) {
        // Increments before re-entering the whole chain: minimum value, free shipping, then
        // simulation.
        retryCount++;
        refreshCartData(onFinalizeAction);
    }

    /**
     * Schedule a delayed retry based on retry count.
     * Waits 1s, 3s, or 10s depending on previous attempts.
     */
    private void scheduleRetry(Runnable onFinalizeAction) {
        // Example thresholds: retryCount 0 to 2 waits 1 s, 3 to 5 waits 3 s, and 6 or more waits
        // 10 s. The count rises only when the delayed retry actually runs.
        int delaySeconds = retryCount > 5 ? 10 : (retryCount > 2 ? 3 : 1);
        // A Handler created without a Looper uses the calling thread's looper. fallbackAfterError
        // schedules this on the UI thread first, so the delay runs there.
        new Handler().postDelayed(() -> retryUpdate(onFinalizeAction), delaySeconds * 1000);
    }

    private static void onErrorDialogOk(CustomAlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Show timeout error dialog after repeated simulation failures.
     */
    private void showTimeoutError() {
        // A single-button dialog, built on the UI thread because simulateCart posts it through
        // runOnUiThread.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity());
        customAlertDialog.setDescription(R.string.cart_simulation_timeout_error);
        customAlertDialog.setAcceptButton(R.string.accept, (v) ->
                onErrorDialogOk(customAlertDialog, v));
        customAlertDialog.hideCancelButton();
        customAlertDialog.show();
    }

    private void showEmptyCartAfterDelay() {
        // Reached from a 100 ms Handler delay in toggleMinicart, and still routed through
        // runOnUiThreadSafely before touching views.
        runOnUiThreadSafely(this::showEmptyCart);
    }

    private void showItemsAfterDelay() {
        runOnUiThreadSafely(this::showItems);
    }

    private void animateEmptyCartText() {
        AppUtils.showView(emptyCartText, 500);
    }

    /**
     * Removes the row from the adapter and, if present, from cartSkus, which may be empty when the
     * list came from Cart. It redraws with afterAction set, which leaves the adapter alone and
     * shows the empty state only if nothing remains. It reloads only while rows remain, then tells
     * the pair listener the selection is cleared.
     */
    private void removeItemAt(int position, PairListener listener) {
        itemsAdapter.removeItem(position);
        if (cartSkus.size() > position) {
            cartSkus.remove(position);
        }
        updateCartView(false, false, true, null);
        if (itemsAdapter.getItemCount() > 0) {
            loadCart();
        }
        if (listener != null) {
            listener.onPairCleared();
        }
    }

    /**
     * Animate progress bar with a specific progress value and drawable.
     */
    private void animateProgress(ProgressBar progressBar, int progress, int drawableId) {
        // Swaps the drawable so its colour reflects the level, then animates from the bar's
        // current progress to the new value rather than jumping there.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), drawableId);
        progressBar.setProgressDrawable(drawable);

        ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), progress);
        progressBar.startAnimation(progressBarAnimation);
    }

    /**
     * Empty hook for subclasses. applySimulationResult calls it with the number of distinct SKU
     * ids in the simulation, including zero-quantity ones.
     */
    protected void onItemCountChanged(Activity activity, int count) {
    }

    public void findMinicartView() {
        // Looks in the host activity's layout, not this fragment's view. refreshCart and
        // toggleMinicart do nothing while this is null.
        minicartView = getActivity().findViewById(R.id.minicart);
    }

    /**
     * Check if the minimum cart value progress should be shown.
     */
    protected boolean isBelowMinimumCart() {
        // Example: minimum 50, free shipping 100, total 30 gives true, and a total of 60 gives
        // false. A free-shipping value of 0 gives true at any total, and the unloaded -1 gives
        // false.
        return minimumCartValue > 0 &&
                (minimumFreeShippingValue == 0 ||
                        (minimumFreeShippingValue > 0 && total < minimumCartValue));
    }

    /**
     * Check if the free shipping progress should be shown: the total is above the
     * minimum cart value and a free shipping value is known.
     */
    private boolean isBelowFreeShipping() {
        // Example: minimum 50, total 60, free shipping 100 gives true. While the minimum is still
        // -1, any non-negative total passes the first test.
        return minimumCartValue < total && minimumFreeShippingValue > 0;
    }

    /**
     * Refresh the cart view with current cart state.
     */
    public void refreshCart() {
        if (minicartView == null) {
            return;
        }
        // Re-enables the chain after a clearCart.
        skipSimulation = false;

        List<Sku> skuList = getCartItems();
        // The Cart is already empty while the adapter still shows rows, so only the empty state is
        // drawn and no request is sent. Otherwise promotions are refreshed first if any SKU needs
        // it.
        if (Cart.getInstance().isEmpty() && itemsAdapter != null && itemsAdapter.getItemCount() > 0) {
            showEmptyCart();
        } else if (FeatureFlags.promotionsEnabled && hasOutdatedPromotions(skuList)) {
            loadPromotions(skuList);
        } else {
            loadCart();
        }
    }

    /**
     * Get list of cart items to display.
     */
    private List<Sku> getCartItems() {
        // Returns the live cartSkus list when it has entries, and a fresh list copied from Cart's
        // values otherwise. Callers that mutate the result may therefore change cartSkus.
        return cartSkus.isEmpty() ? new ArrayList<>(Cart.getInstance().getItems().values()) : cartSkus;
    }

    /**
     * Check if cart has items with outdated promotion information.
     */
    private boolean hasOutdatedPromotions(List<Sku> skuList) {
        // Stops at the first SKU that needs new promotion data.
        for (Sku sku : skuList) {
            if (sku.hasOutdatedPromotionsInfo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Load promotions and update cart after promotions are loaded.
     */
    private void loadPromotions(List<Sku> skuList) {
        // All three outcomes continue with loadCart, so a promotion failure never blocks the
        // totals chain. On success, cached promotions are applied to each SKU and the list is
        // redrawn first.
        PromotionService.getInstance(getActivity()).loadPromotions(new ResponseCallback<List<Promotion>>() {
            @Override
            public void onResponse(List<Promotion> response) {
                for (Sku sku : skuList) {
                    PromotionCache.getInstance().applyPromotions(sku);
                }
                refreshTotals();
                loadCart();
            }

            @Override
            public void onError(String error) {
                loadCart();
            }

            @Override
            public void onUnauthorized() {
                loadCart();
            }
        });
    }

    /**
     * Handle minimum cart value or simulation failure.
     * Retry the operation with a delay if appropriate.
     */
    protected void fallbackAfterError(Runnable onFinalizeAction) {
        // With no activity there is no UI or retry to run, so the chain ends here by running the
        // finalize action.
        if (getActivity() == null) {
            if (onFinalizeAction != null) {
                onFinalizeAction.run();
            }
            return;
        }

        // Retry after a delay
        runOnUiThreadSafely(() -> scheduleRetry(onFinalizeAction));
    }

    /**
     * Simulate cart to get totals breakdown and validate cart state.
     */
    protected void simulateCart(Runnable onFinalizeAction) {
        // All later stages use the Cart singleton shared with the rest of the app.
        final Cart cart = Cart.getInstance();
        // Only one simulation is in flight at a time. A cancelled call's callback sees isCanceled
        // and only runs its own finalize action.
        if (simulateCall != null) {
            simulateCall.cancel();
        }

        Activity activity = getActivity();
        // Empty cart, a pending clear, or no activity ends the chain without a request. Example
        // for the counter: three empty-item responses in a row raise it to 3, so the fourth call
        // shows the timeout dialog instead of simulating.
        if (cart.isEmpty() || skipSimulation || activity == null || failureCount > 2) {
            if (failureCount > 2) {
                if (activity != null) {
                    // The dialog must be built on the UI thread, and this method can be reached
                    // from the network callback thread.
                    activity.runOnUiThread(this::showTimeoutError);
                }
                failureCount = 0;
            }
            if (onFinalizeAction != null) {
                onFinalizeAction.run();
            }
            return;
        }

        // OkHttp runs these callbacks off the main thread, so every view change below goes through
        // runOnUiThreadSafely.
        simulateCall = cart.simulateCart(activity, new Callback() {
            private void applySimulation(HashMap<String, Float> totalizers, HashMap<String, Integer> newSkus, boolean updateSkus, Runnable onFinalizeAction) {
                applySimulationResult(totalizers, newSkus, updateSkus, onFinalizeAction);
            }

            @Override
            public void onFailure(Call call, IOException error) {
                simulateCall = null;
                // A cancelled call only finishes its own finalize action. The call that replaced
                // it runs the rest.
                if (call.isCanceled()) {
                    if (onFinalizeAction != null) {
                        onFinalizeAction.run();
                    }
                } else {
                    // A network failure takes the delayed retry path.
                    fallbackAfterError(onFinalizeAction);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                simulateCall = null;
                if (call.isCanceled()) {
                    if (onFinalizeAction != null) {
                        onFinalizeAction.run();
                    }
                    return;
                }

                // The body can be read only once. It is kept in a local so it can be logged if
                // parsing fails.
                String body = response.body().string();
                try {
                    // Parse totalizers
                    JSONObject jsonBody = new JSONObject(body);
                    // A missing totalizers array or top-level value throws JSONException, which
                    // leads to the logged retry below.
                    JSONArray totalizersJson = jsonBody.getJSONArray("totalizers");
                    HashMap<String, Float> totalizers = new HashMap<>();
                    // Amounts arrive in cents. For example, a value of 12345 is stored as 123.45.
                    totalizers.put("Total", jsonBody.getInt("value") / 100f);
                    for (int i = 0; i < totalizersJson.length(); i++) {
                        JSONObject totalizer = totalizersJson.getJSONObject(i);
                        // Entries are keyed by id, and applySimulationResult reads the
                        // "Discounts", "Items" and "Tax" keys. A missing id is stored under the
                        // empty-string key.
                        totalizers.put(totalizer.optString("id", ""), totalizer.getInt("value") / 100f);
                    }

                    // Parse items
                    HashMap<String, Integer> newSkus = new HashMap<>();
                    LinkedHashMap<String, Sku> cartItems = Cart.getInstance().getItems();
                    // Snapshot of the current list, so the comparison further down sees the old
                    // state.
                    final List<Sku> newCartItems = new ArrayList<>(cartSkus.isEmpty() ? cartItems.values() : cartSkus);
                    JSONArray items = jsonBody.optJSONArray("items");

                    // A response without items counts as a failure and re-simulates at once with
                    // no delay. The counter check in simulateCart ends this loop after three
                    // tries.
                    if (items == null || items.length() <= 0) {
                        failureCount++;
                        simulateCart(onFinalizeAction);
                        return;
                    }

                    List<Sku> simulatedSkus = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            // An item without an id gets "-", which does not match a cart key, so
                            // it only appears in the quantity map.
                            String skuId = item.optString("id", "-");
                            int skuQuantity = item.optInt("quantity", 0);

                            // Handle out of stock items
                            if (item.optString("availability").equals("withoutStock")) {
                                skuQuantity = 0;
                            } else if (newSkus.containsKey(skuId)) {
                                skuQuantity += newSkus.get(skuId);
                            }
                            newSkus.put(skuId, skuQuantity);

                            // Find matching SKU in cart
                            if (cartItems.containsKey(skuId) && (skuQuantity > 0 || !StoreConfig.getComponent().isSearchByCategory())) {
                                // A new Sku is built from the cart entry and given this line's own
                                // quantity, not the summed one. Two lines of the same id therefore
                                // become two rows.
                                Sku newSku = new Sku(cartItems.get(skuId));
                                newSku.setSelectedQuantity(item.optInt("quantity", 0));

                                // Handle multi-currency
                                if (StoreConfig.getComponent().isMultiCurrency()) {
                                    // Multi-currency stores take prices from the response,
                                    // converted from cents. Other stores keep the cart's prices.
                                    newSku.setBestPrice(item.optDouble("price", 0.0) / 100);
                                    newSku.setListPrice(item.optDouble("listPrice", 0.0) / 100);
                                    newSku.setSellingPrice(item.optDouble("sellingPrice", 0.0) / 100);
                                }
                                simulatedSkus.add(newSku);
                            }
                        }
                    }

                    // Check if cart changed
                    boolean updateSkus = simulatedSkus.size() != newCartItems.size();
                    // The loop stops at the first simulated row without a match, and a size
                    // difference skips it entirely. targets holds old indices already matched, so
                    // two new rows of one id need two distinct old rows. Example: old [A×2]
                    // against new [A×3] has equal size but no match, so an update is needed.
                    List<Integer> targets = new ArrayList<>();
                    for (int i = 0; i < simulatedSkus.size() && !updateSkus; i++) {
                        Sku a = simulatedSkus.get(i);
                        boolean found = false;
                        for (int j = 0; j < newCartItems.size() && !found; j++) {
                            Sku b = newCartItems.get(j);
                            if (a.getId().equals(b.getId()) && !targets.contains(j)
                                    && a.getDiscountedPrice() == b.getDiscountedPrice()
                                    && a.getSelectedQuantity() == b.getSelectedQuantity()) {
                                targets.add(j);
                                found = true;
                            }
                        }
                        updateSkus = !found;
                    }

                    // Copied into an effectively final local so the lambda can capture it.
                    boolean shouldUpdate = updateSkus;
                    // cartSkus is replaced before applying, so the fallback total and later
                    // getCartItems calls see the simulated rows.
                    runOnUiThreadSafely(() -> {
                        cartSkus.clear();
                        cartSkus.addAll(simulatedSkus);
                        applySimulation(totalizers, newSkus, shouldUpdate, onFinalizeAction);
                    });
                    // Resets the counters on the network thread while the UI work is still queued.
                    retryCount = 0;
                    failureCount = 0;
                } catch (Exception e) {
                    // Only JSON errors are logged and retried. Any other exception, for example an
                    // unexpected type, just ends the chain with its finalize action.
                    if (e instanceof JSONException) {
                        Log.logSimple(body);
                        Log.logMain("T failed: " + e.getMessage());
                        fallbackAfterError(onFinalizeAction);
                    } else {
                        if (onFinalizeAction != null) {
                            onFinalizeAction.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Toggle the minicart with animation.
     */
    public void openMinicart() {
        // With closeOnly false, a visible minicart is closed too, so repeated calls alternate.
        toggleMinicart(false);
    }

    /**
     * Toggle minicart visibility; when closeOnly is set, a hidden minicart stays hidden.
     */
    public void toggleMinicart(boolean closeOnly) {
        if (minicartView == null) return;

        // The opening path resets both simulation gates, shows rows or the empty state 100 ms
        // later, and then loads exactly as refreshCart does, without its empty-adapter shortcut.
        if (!closeOnly && minicartView.getVisibility() == View.GONE) {
            minicartView.setVisibility(View.VISIBLE);
            minicartView.setAnimation(AppUtils.createAnimation(2, minicartView, 300));
            skipSimulation = false;
            canSimulate = true;

            List<Sku> skuList = getCartItems();
            if (!skuList.isEmpty()) {
                new Handler().postDelayed(this::showItemsAfterDelay, 100);
                if (StoreConfig.getComponent().isSkipCache()) {
                    // Forced, because totalizersVisible may still be true from before while the
                    // view itself is hidden.
                    showTotalizers(true);
                }
            } else {
                new Handler().postDelayed(this::showEmptyCartAfterDelay, 100);
            }

            if (FeatureFlags.promotionsEnabled && hasOutdatedPromotions(skuList)) {
                loadPromotions(skuList);
            } else {
                loadCart();
            }
        } else if (minicartView.getVisibility() == View.VISIBLE) {
            skipSimulation = false;
            // Closing only starts the animation, and the panel's visibility is not changed here.
            minicartView.startAnimation(AppUtils.createAnimation(4, minicartView, 300));
        }
    }

    /**
     * Clear all items from cart.
     */
    public void clearCart() {
        // Stops any chain stage still waiting from sending new requests until refreshCart or
        // toggleMinicart clears the flag.
        skipSimulation = true;
        if (simulateCall != null) {
            simulateCall.cancel();
        }
        // Keeps the timer from re-showing the totalizers for the cleared cart.
        lastActionTime = -1;
        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Cart.getInstance().emptyCart(activity);
        resetCart(activity);
    }

    /**
     * Reset cart UI to empty state.
     */
    private void resetCart(AppCompatActivity activity) {
        // Before an adapter exists there is no list UI to reset.
        if (itemsAdapter == null) return;

        discountsText.setText("-");
        subtotalText.setText(StoreConfig.getComponent().formatPrice(0));
        taxesText.setText(StoreConfig.getComponent().formatPrice(0));
        totalText.setText(StoreConfig.getComponent().formatPrice(0));
        cartSkus.clear();
        itemsAdapter.clear();
        listener.refreshFragment();
        // After 100 ms the list is redrawn from getCartItems, which now falls back to the emptied
        // Cart.
        new Handler().postDelayed(this::refreshTotals, 100);
    }

    /**
     * Hide cart totalizers with animation.
     */
    private void hideTotalizers() {
        // The flag stays true until the timer's onInactive, so a scroll during a hidden period
        // does not restart the animation.
        if (totalizersAnimating) return;

        totalizersAnimating = true;
        totalizersBackground.setClickable(false);
        // When the save button is visible, the slide uses its height as an offset and runs longer.
        if (saveCartButton.getVisibility() == View.VISIBLE) {
            ViewAnimations.hideWithSlideDownOffset(totalizersView, 700, saveCartButton.getHeight());
        } else {
            ViewAnimations.hideWithSlideDown(totalizersView, 500);
        }
    }

    /**
     * Show cart totalizers with animation.
     */
    private void showTotalizers(boolean forceShow) {
        // Without forceShow this only runs after a scroll has marked the panel hidden.
        if (totalizersVisible && !forceShow) return;

        totalizersVisible = true;
        totalizersBackground.setClickable(true);
        ViewAnimations.showWithSlideUp(totalizersView, 500);
    }

    /**
     * Run action after animation completes if minicart is visible.
     */
    private void runAfterAnimation(Runnable action) {
        // For skip-cache stores with the panel visible, the action goes to AppUtils.showView
        // together with the loading indicator. Otherwise it runs at once.
        if (StoreConfig.getComponent().isSkipCache() && minicartView.getVisibility() == View.VISIBLE) {
            AppUtils.showView(totalizersLoading, action);
        } else {
            action.run();
        }
    }

    /**
     * Hide totalizers loading indicator.
     */
    protected void hideTotalizersLoading() {
        AppUtils.hideView(totalizersLoading);
    }

    /**
     * Mark the time of the last user action for totalizers hiding logic.
     */
    private void markActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * Check if we should proceed to checkout or show limit exceeded message.
     */
    private void goToCheckout() {
        // Over the express-mode limit, a message is shown and checkout never starts.
        if (Cart.getInstance().isExpressModeCartLimitExceeded()) {
            showCheckoutLimitMessage();
        } else {
            listener.startCheckout();
        }
    }

    /**
     * Load minimum cart value.
     */
    private void loadMinimumCartValue(Runnable onFinalizeAction) {
        // Stage two of the chain. A response stores the minimum and moves on to free shipping, and
        // an error goes to the delayed retry.
        minimumCartValueCall = Cart.getInstance().getMinimumCartValue(new ActionResponseCallback<Double>() {
            @Override
            public void onActionDone() {
                if (onFinalizeAction != null) {
                    onFinalizeAction.run();
                }
            }

            @Override
            public void onResponse(Double response) {
                minimumCartValueCall = null;
                minimumCartValue = response;
                loadMinimumFreeShipping(onFinalizeAction);
            }

            @Override
            public void onError(String error) {
                minimumCartValueCall = null;
                fallbackAfterError(onFinalizeAction);
            }

            @Override
            public void onUnauthorized() {

            }
        });
    }

    /**
     * Load minimum free shipping value.
     */
    protected void loadMinimumFreeShipping(Runnable onFinalizeAction) {
        // Cancels a previous free-shipping request so that only the newest result moves the chain
        // on.
        if (freeShippingCall != null) {
            freeShippingCall.cancel();
        }

        Activity activity = getActivity();
        // The same guards as refreshCartData are checked again, because clearCart or a detach may
        // have happened while the minimum-value request was pending.
        if (Cart.getInstance().isEmpty() || skipSimulation || activity == null) {
            if (onFinalizeAction != null) {
                onFinalizeAction.run();
            }
            return;
        }

        freeShippingCall = Cart.getInstance().getMinimumFreeShippingValue(new ActionResponseCallback<Double>() {
            @Override
            public void onActionDone() {
                if (onFinalizeAction != null) {
                    onFinalizeAction.run();
                }
            }

            @Override
            public void onResponse(Double response) {
                freeShippingCall = null;
                minimumFreeShippingValue = response;
                // Stage three: only after both thresholds are known does the simulation run.
                simulateCart(onFinalizeAction);
            }

            @Override
            public void onError(String error) {
                freeShippingCall = null;
                fallbackAfterError(onFinalizeAction);
            }

            @Override
            public void onUnauthorized() {

            }
        });
    }

    /**
     * Apply simulation result to UI and update cart if changed.
     */
    private void applySimulationResult(HashMap<String, Float> totalizers, HashMap<String, Integer> quantities, boolean updateCart, Runnable onFinalizeAction) {
        // Last stage of the chain, run with cartSkus already replaced. Any exception in the UI
        // updates is printed and swallowed, so the finalize action at the end runs in every case.
        try {
            // Update totalizers display
            if (StoreConfig.getComponent().isAutoRefresh()) {
                // Auto refresh uses the server totals. Otherwise the total is summed locally: 2 ×
                // 9.99 plus 1 × 5.00 gives 24.98.
                total = totalizers.get("Total");
                // A totalizer missing from the response is shown as "-".
                discountsText.setText(totalizers.containsKey("Discounts") ?
                        StoreConfig.getComponent().formatPrice(totalizers.get("Discounts")) : "-");
                subtotalText.setText(totalizers.containsKey("Items") ?
                        StoreConfig.getComponent().formatPrice(totalizers.get("Items")) : "-");
                taxesText.setText(totalizers.containsKey("Tax") ?
                        StoreConfig.getComponent().formatPrice(totalizers.get("Tax")) : "-");
                totalText.setText(StoreConfig.getComponent().formatPrice(total));
                minicartTotalText.setText(StoreConfig.getComponent().formatPrice(total));
            } else {
                total = 0f;
                for (Sku sku : cartSkus) {
                    total += (float) sku.getBestPrice() * sku.getSelectedQuantity();
                }
                minicartTotalText.setText(StoreConfig.getComponent().formatPrice(total));
            }
            onItemCountChanged(getActivity(), quantities.size());
            hideTotalizersLoading();

            // Update minimum cart value progress
            if (isBelowMinimumCart()) {
                // Example with minimum 50: a total of 40 gives 80 and the default drawable, 30
                // gives 60 and the low drawable, and 50 or more gives the full drawable.
                int progress = (int) (total / minimumCartValue * 100);

                // Use ProgressBarAnimation to animate changes
                if (progress >= 100) {
                    animateProgress(minimumCartProgress, progress, R.drawable.minicart_progress_full);
                } else if (progress < 75) {
                    animateProgress(minimumCartProgress, progress, R.drawable.minicart_progress_low);
                } else {
                    animateProgress(minimumCartProgress, progress, R.drawable.minicart_progress);
                }
            }

            // Update free shipping display
            if (isBelowFreeShipping()) {
                // Example: free shipping at 100 with a total of 70 shows the formatted remaining
                // 30 and a progress of 70. At 100 or more, the reached text is shown.
                boolean validValue = total >= minimumFreeShippingValue;
                String value = validValue ? getString(R.string.minimumFreeShippingValueReached) : getString(R.string.minimumFreeShippingValue, StoreConfig.getComponent().formatPrice(minimumFreeShippingValue - total));
                freeShippingText.setText(Html.fromHtml(value));
                animateProgress(freeShippingProgress, (int) ((total / minimumFreeShippingValue) * 100), R.drawable.minicart_minimum_free_shipping_progress);
            }

            // Enable/disable checkout buttons
            boolean enabled = total >= minimumCartValue || (!StoreConfig.getComponent().isSkipCache() && !cartSkus.isEmpty());
            // Enabled once the total reaches the minimum, which always holds while the minimum is
            // the unloaded -1 and the total is not negative. Stores without skip-cache also enable
            // it whenever simulated rows exist.
            checkoutButton.setEnabled(enabled);
            buyButton.setEnabled(enabled);

            // Update visibility
            minimumCartValueView.setVisibility(isBelowMinimumCart() ? View.VISIBLE : View.GONE);
            // Both progress views are recomputed here, so earlier hides in showEmptyCart do not
            // stick.
            freeShippingWrapper.setVisibility(isBelowFreeShipping() ? View.VISIBLE : View.GONE);
            // The separator follows only whether a positive minimum exists, not the total.
            blankSeparator.setVisibility(minimumCartValue > 0 ? View.VISIBLE : View.GONE);
            minimumCartValueText.setText(Html.fromHtml(getString(R.string.minimumCartValue, StoreConfig.getComponent().formatPrice(getMinimumCartValue()))));

            // Update cart if changed
            if (Cart.getInstance().updateItemsQuantity(quantities) && itemsAdapter != null) {
                // Reached when Cart reports that quantities changed and the list exists.
                // Highlighted stores refresh the badge, and the list is rebuilt.
                if (StoreConfig.getComponent().isHighlighted()) {
                    updateMinicartIcon();
                }
                listener.refreshFragment();
                // Forces the redraw below even when the row comparison found no change.
                updateCart = true;
            }

            // Any finalize action, or a detected change, triggers a redraw of the list.
            if (onFinalizeAction != null || updateCart) {
                refreshTotals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (onFinalizeAction != null) {
            onFinalizeAction.run();
        }
    }

    /**
     * Returned boxed for use in formatPrice, and overridable by subclasses.
     */
    protected Double getMinimumCartValue() {
        return minimumCartValue;
    }

    /**
     * Update minicart icon badge with quantity.
     */
    private void updateMinicartIcon() {
        // Cache the views if they haven't been cached yet
        if (minicartQuantity == null || minicartIcon == null) {
            // Looked up once in the activity layout and reused afterward.
            minicartQuantity = getActivity().findViewById(R.id.minicartQuantity);
            minicartIcon = getActivity().findViewById(R.id.minicartIconImage);
        }

        LinkedHashMap<String, Sku> items = Cart.getInstance().getItems();

        if (items.isEmpty()) {
            minicartQuantity.setVisibility(View.GONE);
            minicartIcon.setImageResource(R.drawable.icn_cart_toolbar_empty);
        } else {
            minicartIcon.setImageResource(R.drawable.icn_cart_toolbar);
            // Example: SKU A with quantity 2 and SKU B with quantity 3 give a badge of 2, or 5 for
            // highlighted stores, which count units.
            int count = items.size();

            if (StoreConfig.getComponent().isHighlighted()) {
                count = 0;
                for (Sku sku : items.values()) {
                    count += sku.getSelectedQuantity();
                }
            }

            minicartQuantity.setText(String.valueOf(count));
            minicartQuantity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the entire cart view with items and buttons.
     */
    public void updateCartView(boolean updateAll, boolean refreshTotals, boolean afterAction, PairListener listener) {
        // The host must be an AppCompatActivity because of the cast.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        List<Sku> skuList = getCartItems();

        updateMinicartIcon();

        if (refreshTotals) {
            // The adapter is rebuilt on request or the first time. Otherwise the existing adapter
            // only receives the new list.
            if (updateAll || itemsAdapter == null) {
                itemsList.setAdapter(null);
                itemsAdapter = null;
                // The callbacks read the static itemsAdapter, so after a later rebuild the rows
                // act through the newest adapter.
                itemsAdapter = new CartItemsAdapter(activity, skuList, new MinicartItemHolder.MinicartActionListener() {
                    @Override
                    public void onRowAction(int pos, boolean isRemove) {
                        // Removal always goes through removeItemAt. Selection reaches the pair
                        // listener only once until the panel is reopened.
                        Sku sku = itemsAdapter != null ? itemsAdapter.getItem(pos) : null;
                        if (itemsAdapter != null && isRemove) {
                            removeItemAt(pos, listener);
                        } else if (sku != null && listener != null && canSimulate) {
                            canSimulate = false;
                            listener.onPairSelected(sku.getProductId(), sku.getId());
                        }
                    }

                    @Override
                    public void onCartChanged() {
                        // A cart edit starts the inactivity clock and cancels any simulation in
                        // flight, so that stale totals are not applied.
                        markActionTime();
                        if (simulateCall != null) {
                            simulateCall.cancel();
                        }
                        if (listener != null) {
                            listener.onPairCleared();
                        }
                    }
                });
                itemsList.setNestedScrollingEnabled(false);
                itemsList.setLayoutManager(new LinearLayoutManager(activity));
                itemsList.setHasFixedSize(false);
                itemsList.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(.5f)));
                itemsList.getItemAnimator().setRemoveDuration(500);

                // The item adapter is wrapped in alpha and then scale animation adapters.
                // itemsAdapter stays the inner one used for item operations.
                AnimationAdapter animationAdapter = new AlphaInAnimationAdapter(itemsAdapter);
                animationAdapter.setDuration(500);
                animationAdapter.setFirstOnly(false);
                animationAdapter.setInterpolator(new OvershootInterpolator(.5f));
                animationAdapter = new ScaleInAnimationAdapter(animationAdapter);
                animationAdapter.setFirstOnly(false);

                itemsList.setAdapter(animationAdapter);
            } else {
                itemsAdapter.updateItems(skuList);
            }
        }

        // After an edit with a minimum in force, skip-cache stores keep checkout disabled until
        // the next applySimulationResult decides.
        if (afterAction && minimumCartValue > 0) {
            checkoutButton.setEnabled(!StoreConfig.getComponent().isSkipCache());
            buyButton.setEnabled(!StoreConfig.getComponent().isSkipCache());
        }

        // Example: an edit that leaves rows does not change visibility, while one that removes the
        // last row shows the empty state.
        if (!afterAction || skuList.size() == 0) {
            if (skuList.size() > 0) {
                showItems();
            } else {
                showEmptyCart();
            }
        }
    }

    /**
     * Show cart items and footer.
     */
    protected void showItems() {
        emptyCartText.setVisibility(View.GONE);
        itemsList.setVisibility(View.VISIBLE);
        AppUtils.showView(footer);
        AppUtils.showView(footerShadow);
        AppUtils.showView(emptyCartView);
        // The progress views are revealed only when their conditions hold, so showing the list
        // does not override applySimulationResult.
        if (isBelowMinimumCart()) {
            AppUtils.showView(minimumCartValueView);
        }
        if (isBelowFreeShipping()) {
            AppUtils.showView(freeShippingWrapper);
        }
        if (StoreConfig.getComponent().isEmailOptIn()) {
            AppUtils.showView(saveCartButton);
        }
    }

    /**
     * Show empty cart message and hide totalizers.
     */
    protected void showEmptyCart() {
        // The empty-cart text fades in 350 ms later, while the list and footer hide immediately.
        new Handler().postDelayed(this::animateEmptyCartText, 350);
        itemsList.setVisibility(View.GONE);
        AppUtils.hideView(footer);
        AppUtils.hideView(footerShadow);
        AppUtils.hideView(totalizersView);
        AppUtils.hideView(emptyCartView);
        // These views are hidden only when their conditions hold. Otherwise they keep what
        // applySimulationResult set.
        if (isBelowMinimumCart()) {
            AppUtils.hideView(minimumCartValueView);
        }
        if (isBelowFreeShipping()) {
            AppUtils.hideView(freeShippingWrapper);
        }
        if (StoreConfig.getComponent().isEmailOptIn()) {
            AppUtils.hideView(saveCartButton);
        }
    }

    public void refreshTotals() {
        // Redraws the list through the existing adapter without rebuilding it.
        refreshCartView(false, true, null);
    }

    public void refreshCartView(boolean updateAll, boolean refreshTotals, PairListener listener) {
        // afterAction is false, so the rows-versus-empty visibility is always recomputed.
        updateCartView(updateAll, refreshTotals, false, listener);
    }

    /**
     * Refresh the cart data by recalculating minimum cart value.
     */
    public void loadCart() {
        // Runs the full chain with no finalize action.
        refreshCartData(null);
    }

    /**
     * Reload cart data with callback for completion.
     */
    public void refreshCartData(Runnable onFinalizeAction) {
        // Cancels an earlier minimum-value request so that only one chain advances.
        if (minimumCartValueCall != null) {
            minimumCartValueCall.cancel();
        }

        // With an empty cart, a pending clear or no activity, the chain ends at once and no button
        // states change.
        if (Cart.getInstance().isEmpty() || skipSimulation || getActivity() == null) {
            if (onFinalizeAction != null) {
                onFinalizeAction.run();
            }
            return;
        }

        // The buttons stay disabled until applySimulationResult re-evaluates the minimum.
        checkoutButton.setEnabled(false);
        buyButton.setEnabled(false);
        // Entry into the chain.
        runAfterAnimation(() -> loadMinimumCartValue(onFinalizeAction));
    }
}
