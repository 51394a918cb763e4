/*
 * Shows one product page and lets the user add it to the cart. The product comes from the fragment
 * arguments (a scanned EAN, a link or an id) or from saved state, and the page shows its name,
 * prices, promotions, description, specifications and related products. The user can also pick SKU
 * variations and set a quantity. onViewCreated binds views and calls loadProduct, whose listener
 * callbacks post to the UI thread and then either show the retry, not-found or error view, or
 * store the product and call renderProduct. renderProduct wires every section and calls bindSku;
 * each variation choice then goes through selectFirstAvailableSku to updateSkuUi, which sets
 * selectedSku, the buy button and the price texts. onDestroyView nulls most view fields and
 * onDetach nulls the listener, so several asynchronous callbacks check destroyed and listener
 * before touching the UI.
 */
package com.dalnetia.vtex.fragments;

import app.adapters.SelectorAdapter;
import animations.HeightAnimation;
import app.store.StoreConfig;
import app.config.FeatureFlags;
import app.contracts.ArgRunner;
import app.contracts.ProductListener;
import app.contracts.ProductPricing;
import app.contracts.ResponseCallback;
import app.api.AppUtils;
import app.api.CatalogState;
import app.api.Log;
import app.api.VtexApi;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ProductSearchParameters;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.SelectorItem;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.ObservableScrollView;
import com.dalnetia.vtex.views.ProductDetailLayout;
import com.dalnetia.vtex.views.ProductPricesAndPromosLayout;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

/**
 * Abstract base for product pages. newInstance always builds the ProductDetailFragment subclass,
 * which can override onSkuChanged to react to the SKU being shown.
 */
public abstract class ProductBaseFragment extends BaseFragment {

    /**
     * Maps each variation name to its distinct values across all the product's SKUs, in first-seen
     * order. bindSku creates it anew and setupVariations fills it.
     */
    protected HashMap<String, List<String>> variationValues;
    /**
     * Maps each variation name to the value the user chose. The value stays null until the user
     * chooses, unless only one value exists. selectFirstAvailableSku matches SKUs against every
     * entry here.
     */
    protected HashMap<String, String> selectedVariations;

    /**
     * The three argument values are read in onCreate. loadProductFromSource picks its source from
     * whichever is non-null, checking the EAN first.
     */
    private String productIdArg;
    private String productLinkArg;
    private String productEanArg;
    /**
     * SKU to preselect in renderProduct, set through setSkuId. When it is null the first SKU of
     * the product is shown.
     */
    protected String skuId;
    private Product product;

    /**
     * Quantity to put in the cart. It is reset to 1 on each render, kept at 1 or more by
     * decreaseQuantity, and saved with the product in onPause.
     */
    private int quantity = 1;
    /**
     * Alpha for the subtract button while the quantity is 1. onViewCreated reads it from a float
     * dimension resource.
     */
    private float disabledAlpha;
    /**
     * Compared with the tapped row index in onItemSelected. Nothing here assigns it after this -1,
     * so every tapped row is processed.
     */
    private int selectedIndex = -1;
    /**
     * SKU that is shown and bought. It is null until renderProduct resolves skuId or updateSkuUi
     * sets it, so readers fall back to getDefaultSku.
     */
    protected Sku selectedSku = null;

    protected TextView refIdText;
    protected View slashSeparator;
    private TextView titleText;
    private ImageView subtractQuantityButton;
    private View buyButton;
    private LinearLayout footerLayout;
    private LinearLayout skuSelectorWrapper;
    private ProductPricesAndPromosLayout pricesLayout;
    private LinearLayout itemSelectorOverlay;
    private TextView itemSelectorText;
    private ListView itemSelectorList;
    private TextView brandText;
    private TextView descriptionText;
    private TextView quantityText;
    private TextView errorMessageText;
    private LinearLayout specificationsLayout;
    private ObservableScrollView scrollView;
    private ProductDetailLayout detailLayout;
    private View topWrapper;
    private ImageView favouriteImage;
    private View toListButton;
    private View shareButton;
    private RecyclerView relatedList;
    private View relatedWrapper;
    private View arrowDownRelated;
    private View arrowDownDescription;
    private View arrowDownSpec;
    private View relatedSliderWrapper;
    private View descriptionWrapper;
    private View specificationsWrapper;
    private View productWrapper;
    private View descriptionContainer;
    private View errorWrapper;
    private View socialWrapper;
    private View relatedProgress;
    private View productNotFoundView;
    private View retryView;
    private LinearLayout addedLayout;
    private View addQuantityButton;
    private View closeOverlayButton;

    /**
     * True while the variation overlay is open. handlesBackPress uses it to close the overlay
     * instead of leaving the page.
     */
    private boolean itemSelectorShown = false;
    /**
     * Stops a second hide animation from starting before the first one ends. resetOverlayFlag
     * clears it when the hide completes.
     */
    private boolean itemSelectorHiding = false;
    /**
     * Stops the "added" banner from restarting its slide-in while it is already on screen.
     */
    private boolean addedBannerShown = false;
    /**
     * Footer guards. Each animation sets its own flag, and onScrollChanged clears the opposite
     * one. Crossing the scroll threshold therefore runs each animation once, not on every scroll
     * event. Both start as expanded.
     */
    private boolean footerCollapsed = false;
    private boolean footerExpanded = true;
    /**
     * Tracks the social bar so that showSocial and hideSocial animate only when the state actually
     * changes.
     */
    private boolean socialVisible = true;

    private SelectorAdapter itemSelectorAdapter;
    private AnimationAdapter relatedAdapter;

    /**
     * Set in onDestroyView and cleared in onViewCreated. Asynchronous callbacks check it before
     * touching views that onDestroyView has nulled.
     */
    private boolean destroyed;

    /**
     * Hook called from bindSku for SKUs with variations, and from updateSkuUi when the shown SKU
     * has stock. It is empty here so subclasses may override it.
     */
    public void onSkuChanged(Sku selectedSku) {
        /*empty*/
    }

    /**
     * Gets the current quantity from the text field through the SKU's getQuantityFromUi, adds one
     * and writes it back. Only the move from 1 to 2 re-enables the subtract button. For example, a
     * field showing 1 gives quantity 2, which fades the button from disabledAlpha to 1 over 350
     * ms.
     */
    private void increaseQuantity() {
        quantity = getSelectedQuantity() + 1;
        setQuantityText(quantity);
        if (quantity == 2) {
            subtractQuantityButton.setEnabled(true);
            AppUtils.fadeTo(subtractQuantityButton, disabledAlpha, 1, 350);
        }
    }

    /**
     * Builds one selector row for each value of the tapped variation and marks the row matching
     * the current choice as enabled, then opens the overlay. The selectedIndex parameter holds the
     * variation name taken from the selector tag, which is also shown as the overlay title.
     */
    private void showItemSelector(List<String> variations, final String selectedIndex, final TextView skuSelectorValue) {
        final ArrayList<SelectorItem> variationsList = new ArrayList<>();
        for (final String variation : variations) {
            final SelectorItem selectorItem = new SelectorItem(variation, "");
            if (variation.equals(selectedVariations.get(selectedIndex))) {
                selectorItem.enabled = true;
            }
            variationsList.add(selectorItem);
        }
        itemSelectorText.setText(selectedIndex);
        itemSelectorAdapter = new SelectorAdapter(variationsList);
        itemSelectorList.setAdapter(itemSelectorAdapter);
        // Each tap goes to onItemSelected together with the row list and the selector's value
        // label, so that the label can be updated there.
        itemSelectorList.setOnItemClickListener((adapterView, view1, i, l) -> onItemSelected(variationsList, selectedIndex, skuSelectorValue, adapterView, view1, i, l));
        showItemSelectorOverlay();
    }

    /**
     * Does nothing unless a SKU is selected and the buy button is enabled. An incompatible SKU
     * opens the cart limit dialog. A cart already at or over the express limit shows the limit
     * message. Otherwise the chosen quantity is put on the SKU and added to the cart.
     */
    private void addToCart() {
        if (selectedSku != null && buyButton.isEnabled()) {
            if (!Cart.getInstance().isCompatible(selectedSku)) {
                showCartLimitDialog(true);
                return;
            }
            if (Cart.getInstance().isExpressModeCartLimitReachedOrExceeded()) {
                showCartLimitMessage(false);
                return;
            }

            selectedSku.setSelectedQuantity(quantity);
            final int addedQuantity;
            // In location-override mode, addItemQuantity is used, and a toast comes first if this
            // SKU is already over its own limit. Otherwise addItem is used. A shortfall then shows
            // the express message when that limit was reached, or the limit toast if not.
            if (StoreConfig.getComponent().isLocationOverride()) {
                if (Cart.getInstance().isSkuCartLimitExceeded(selectedSku)) {
                    showCartLimitReachedToast();
                }
                addedQuantity = Cart.getInstance().addItemQuantity(selectedSku, getActivity());
                // Fewer units added than requested, for example 3 requested and 2 added, means a
                // limit cut the add short.
                if (addedQuantity < quantity && Cart.getInstance().isExpressModeCartLimitReached()) {
                    showCartLimitMessage(true);
                }
            } else {
                addedQuantity = Cart.getInstance().addItem(selectedSku, getActivity());
                if (addedQuantity < quantity) {
                    if (Cart.getInstance().isExpressModeCartLimitReached()) {
                        showCartLimitMessage(true);
                    } else {
                        showCartLimitReachedToast();
                    }
                }
            }
            // Totals are refreshed even when fewer units were added than requested.
            listener.refreshTotalsAndHideBackArrow();
            // The banner slides in once and hides after 2.5 s. Taps during that time still add to
            // the cart but do not restart the banner.
            if (!addedBannerShown) {
                addedBannerShown = true;
                addedLayout.startAnimation(AppUtils.createAnimation(1, addedLayout, 300));
                // The Handler is bound to the looper of the calling thread, which is the UI thread
                // for a click.
                final Handler handler = new Handler();
                handler.postDelayed(this::hideAddedBanner, 2500);
            }
        }
    }

    /**
     * The shown flag is cleared at once so back presses stop targeting the overlay. The hiding
     * flag holds until the hide animation calls resetOverlayFlag.
     */
    private void hideItemSelector() {
        itemSelectorShown = false;
        if (!itemSelectorHiding) {
            itemSelectorHiding = true;
            AppUtils.hideView(itemSelectorOverlay, this::resetOverlayFlag);
        }
    }

    /**
     * Clamps the quantity at 1. From 2 it goes to 1 and the button fades and is disabled; from 1
     * it stays at 1. The view passed in is the subtract button itself, because setupClickListeners
     * registers this method on it.
     */
    private void decreaseQuantity(View subtractQuantity) {
        final int selectedQuantity = getSelectedQuantity();
        quantity = Math.max(selectedQuantity - 1, 1);
        subtractQuantity.setEnabled(quantity > 1);
        if (quantity <= 1) {
            AppUtils.fadeTo(subtractQuantityButton, 1, disabledAlpha, 350);
        }
        setQuantityText(quantity);
    }

    /**
     * Each callback posts its UI work through runOnUiThreadSafely. When that work runs, it returns
     * early if the listener is gone or the view is destroyed, because onDetach and onDestroyView
     * null the fields it uses.
     */
    private void loadProduct() {
        loadProductFromSource(new ProductListener() {

            // Reached on any fetch error. It shows the retry view, whose click calls loadProduct
            // again.
            @Override
            public void onProductsLoading() {
                runOnUiThreadSafely(this::showRetry);
            }

            // Reached when a fetch succeeds but finds no product. It shows the not-found view,
            // whose click opens search.
            @Override
            public void onProductsLoaded() {
                runOnUiThreadSafely(this::showNotFound);
            }

            private void showNotFound() {
                if (listener == null || destroyed) {
                    return;
                }
                listener.stopProgress();
                AppUtils.showView(productNotFoundView);
            }

            private void showRetry() {
                if (listener == null || destroyed) {
                    return;
                }
                listener.stopProgress();
                retryView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProductSelected(Product product) {
                runOnUiThreadSafely(() -> selectProduct(product));
            }

            // Stores the product before calling renderProduct, which returns early when product is
            // null. It also reports the item view with the product's id and name.
            private void selectProduct(Product product) {
                if (listener == null || destroyed) {
                    return;
                }
                listener.stopProgress();
                ProductBaseFragment.this.product = product;
                appComponent.onItemView(getProductOf(ProductBaseFragment.this).getId(), getProductOf(ProductBaseFragment.this).getName());
                renderProduct();
            }

            // Only the EAN lookup calls this. A valid EAN-13 gets the product-not-found text, and
            // an invalid code gets the invalid-code text.
            @Override
            public void onProductsEmpty() {
                runOnUiThreadSafely(this::showNotFoundMessage);
            }

            private void showNotFoundMessage() {
                if (listener == null || destroyed) {
                    return;
                }
                listener.stopProgress();
                final String errorMessage = getResources().getString(AppUtils.isValidEan13(getEanArg(ProductBaseFragment.this)) ? R.string.productNotFound : R.string.invalidCode);
                getErrorMessageText(ProductBaseFragment.this).setText(errorMessage);
                AppUtils.showView(getErrorWrapper(ProductBaseFragment.this));
            }
        });
    }

    /**
     * Source priority is EAN, then link, then id. The id is used only while CatalogState's flag is
     * set, which tapping a related product does in onProductClicked. Otherwise the last saved
     * product is restored.
     */
    private void loadProductFromSource(final ProductListener listener) {
        if (productEanArg != null) {
            loadProductByEan(listener);
        } else if (productLinkArg != null) {
            loadProductByLink(listener);
        } else if (productIdArg != null && CatalogState.getInstance().isFlag()) {
            loadProductById(listener);
        } else {
            loadRestoredProduct(listener);
        }
    }

    /**
     * Requests the first page of up to 24 products matching query. It passes that list to callback
     * with the product being shown removed. The caller wraps its own UI work in
     * runOnUiThreadSafely.
     */
    private void searchRelated(HashMap<String, String> query, ArgRunner callback) {
        final ProductSearchParameters parameters = new ProductSearchParameters.Builder()
                .setQueryParameters(query)
                .setPage(1)
                .setLimit(24).build();
        VtexApi.searchProducts(getActivity(), parameters, new ResponseCallback<ProductSearchResults>() {
            @Override
            public void onResponse(ProductSearchResults results) {
                final ArrayList<Product> products = results.getProducts();
                // -1 means no match. The loop condition ends the scan as soon as an index is set,
                // so only the first entry with the shown id is removed.
                int indexToRemove = -1;
                for (int i = 0; i < products.size() && indexToRemove == -1; i++) {
                    if (products.get(i).getId().equals(getProductOf(ProductBaseFragment.this).getId())) {
                        indexToRemove = i;
                    }
                }
                if (indexToRemove != -1) {
                    products.remove(indexToRemove);
                }
                callback.run(products);
            }

            @Override
            public void onError(String errorMessage) {
                // On error only the related spinner is hidden, and only while the view still
                // exists. callback is never called.
                runOnUiThreadSafely(() -> {
                    if (!destroyed) {
                        relatedProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUnauthorized() {
                // listener here is the fragment's field, because searchRelated takes no listener
                // parameter.
                if (listener != null) {
                    listener.signOutIfSessionExpired();
                }
            }
        });
    }

    /**
     * The listener parameter shadows the fragment field, so this.listener is what shows the app
     * bar. A found product is cached in CatalogState and a scan success is reported. A null
     * product reports a scan with no result and goes to onProductsEmpty. Errors go to
     * onProductsLoading, which shows retry.
     */
    private void loadProductByEan(final ProductListener listener) {
        this.listener.showAppBar();
        VtexApi.fetchProductByEan(getActivity(), productEanArg, new ResponseCallback<Product>() {
            @Override
            public void onResponse(Product product) {
                if (product != null) {
                    CatalogState.getInstance().setProduct(product);
                    appComponent.onScanSearchSuccessful(getEanArg(ProductBaseFragment.this));
                    if (listener != null) {
                        listener.onProductSelected(product);
                    }
                } else {
                    appComponent.onScanSearchNoResult(getEanArg(ProductBaseFragment.this));
                    if (listener != null) {
                        listener.onProductsEmpty();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (listener != null) {
                    listener.onProductsLoading();
                }
            }

            @Override
            public void onUnauthorized() {
                /*empty*/
            }
        });
    }

    /**
     * Same flow as the EAN lookup, but no scan events are reported and a null product goes to
     * onProductsLoaded, which shows the plain not-found view.
     */
    private void loadProductById(final ProductListener listener) {
        this.listener.showAppBar();
        VtexApi.fetchProductById(getActivity(), productIdArg, new ResponseCallback<Product>() {
            @Override
            public void onResponse(Product product) {
                if (product != null) {
                    CatalogState.getInstance().setProduct(product);
                    listener.onProductSelected(product);
                } else {
                    listener.onProductsLoaded();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (listener != null) {
                    listener.onProductsLoading();
                }
            }

            @Override
            public void onUnauthorized() {
                /*empty*/
            }
        });
    }

    /**
     * Resolves the product from a URL, with the same outcome mapping as loadProductById.
     */
    private void loadProductByLink(final ProductListener listener) {
        this.listener.showAppBar();
        VtexApi.fetchProductByUrl(getActivity(), productLinkArg, new ResponseCallback<Product>() {
            @Override
            public void onResponse(Product product) {
                if (product != null) {
                    CatalogState.getInstance().setProduct(product);
                    listener.onProductSelected(product);
                } else {
                    listener.onProductsLoaded();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (listener != null) {
                    listener.onProductsLoading();
                }
            }

            @Override
            public void onUnauthorized() {
                /*empty*/
            }
        });
    }

    /**
     * Prefers the product cached in CatalogState. The flag is cleared before anything else, so the
     * next load with only an id argument also comes here unless a related-product tap sets it
     * again. With nothing cached, Product.restore is asked.
     */
    private void loadRestoredProduct(final ProductListener listener) {
        final Product restoredProduct = CatalogState.getInstance().getProduct();
        CatalogState.getInstance().setFlag(false);
        if (restoredProduct != null) {
            listener.onProductSelected(restoredProduct);
            return;
        }
        Product.restore(getActivity(), new ResponseCallback<Product>() {
            @Override
            public void onResponse(Product product) {
                // A null restore with an id argument falls back to fetching by id. A null restore
                // without one shows not found.
                if (product == null && getProductIdArg(ProductBaseFragment.this) != null) {
                    loadProductByIdOf(ProductBaseFragment.this, listener);
                } else if (product != null) {
                    listener.onProductSelected(product);
                } else {
                    listener.onProductsLoaded();
                }
            }

            @Override
            public void onError(String message) {
                // A restore error without an id argument calls no listener method, so the page
                // shows neither retry nor not found.
                if (getProductIdArg(ProductBaseFragment.this) != null) {
                    loadProductByIdOf(ProductBaseFragment.this, listener);
                }
            }

            @Override
            public void onUnauthorized() {
                if (ProductBaseFragment.this.listener != null) {
                    ProductBaseFragment.this.listener.signOutIfSessionExpired();
                }
            }
        });
    }

    /**
     * Falls back to the first SKU so the quantity can be read before any SKU is selected. The SKU,
     * not this class, turns the text into a number.
     */
    private int getSelectedQuantity() {
        final Sku pSku = selectedSku == null ? getDefaultSku() : selectedSku;
        return pSku.getQuantityFromUi(quantityText.getText().toString());
    }

    private void hideSocial() {
        if (socialVisible) {
            socialVisible = false;
            AppUtils.hideView(socialWrapper, 150);
        }
    }

    /**
     * Runs 2.5 s after an add, which can be after onDestroyView, hence the null check. The flag is
     * reset so the next add shows the banner again.
     */
    private void hideAddedBanner() {
        if (addedLayout == null) {
            return;
        }
        addedLayout.startAnimation(AppUtils.createAnimation(4, addedLayout, 300));
        addedBannerShown = false;
    }

    private void setBestPriceText(String bestPriceFormatted) {
        pricesLayout.setProductBestPriceText(bestPriceFormatted);
    }

    private void setListPriceText(String listPriceFormatted) {
        pricesLayout.setPriceText(listPriceFormatted);
    }

    /**
     * Wraps the value in the price-by-unit string resource before showing it.
     */
    private void setUnitPriceText(String priceByUnitFormatted) {
        final String formatted = getString(R.string.product_price_by_unit, priceByUnitFormatted);
        pricesLayout.showUnitPrice(formatted);
    }

    private void resetOverlayFlag() {
        itemSelectorHiding = false;
    }

    private void onRetryClick(View retry) {
        // The retry view is hidden before reloading, so a new failure in onProductsLoading shows
        // it again.
        retry.setVisibility(View.GONE);
        loadProduct();
    }

    private void onProductNotFoundClick(View v) {
        if (listener == null) {
            return;
        }
        listener.showSearchOverlay();
    }

    /**
     * Animates the tapped button and adds the product's first SKU to the shopping list through
     * trackSkuView.
     */
    private void onToListClick(View v) {
        AppUtils.showWithScale(v);
        trackSkuView();
    }

    /**
     * Runs as the completion action passed to expand in toggleRelated. It redraws the rows and
     * then scrolls the page so the slider's top comes into view over 300 ms.
     */
    private void refreshRelatedList() {
        final RecyclerView.Adapter adapter = relatedList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Scroll down to the related products slider
        AppUtils.animateScrollY(scrollView, relatedSliderWrapper.getTop(), 300);
    }

    /**
     * GONE marks the closed slider. The arrow's enabled state mirrors whether the slider is open,
     * which the arrow's drawable can use for its direction.
     */
    private void toggleRelated(View v) {
        if (relatedSliderWrapper.getVisibility() == View.GONE) {
            arrowDownRelated.setEnabled(true);
            AppUtils.expand(relatedSliderWrapper, 300, this::refreshRelatedList);
        } else {
            arrowDownRelated.setEnabled(false);
            AppUtils.collapse(relatedSliderWrapper, 300);
        }
    }

    private void onBuyClick(View v) {
        buy();
    }

    private void onAddQuantityClick(View v) {
        increaseQuantity();
    }

    private void onCloseOverlayClick(View v) {
        hideItemSelector();
    }

    private void onItemSelectorOverlayClick(View v) {
        hideItemSelector();
    }

    private void onShareClick(View v) {
        AppUtils.showWithScale(v);
        AppUtils.shareProduct(getActivity(), product);
    }

    /**
     * Toggles the favourite state, updates the icon, and reports the new state to listener.
     */
    private void onFavouriteClick(View v) {
        final boolean isFavourite = FavouritesFragment.isFavourite(getActivity(), product.getId());
        final int backgroundResourceId;
        if (isFavourite) {
            FavouritesFragment.removeFavourite(getActivity(), product.getId());
            backgroundResourceId = R.drawable.favourite_inactive;
        } else {
            FavouritesFragment.addFavourite(getActivity(), product.getId());
            backgroundResourceId = R.drawable.favourite_active;
        }
        ((ImageView) v).setImageResource(backgroundResourceId);
        // Reports the state after the toggle, which is the inverse of the state read before it.
        listener.onFavoriteToggled(!isFavourite);
        AppUtils.showWithScale(v);
    }

    /**
     * The footer stays expanded while the title's bottom, minus 15 px, is below the scroll offset
     * t, and collapses otherwise. For example, a title ending at y=400 gives 385, so the footer
     * expands for t up to 384 and collapses from 385. The social bar is shown while the top
     * wrapper's bottom, minus the header height, is still below t.
     */
    private void onScrollChanged(float headerHeight, ObservableScrollView view, int l, int t, int oldl, int oldt) {
        if (t > oldt) {
            // Downward scrolls are reported before the null check, so backHandler receives them
            // even after the views are released.
            backHandler.onScrollDown();
        }
        if (topWrapper == null || titleText == null || socialWrapper == null) {
            return;
        }
        final Rect scrollBounds = new Rect();
        view.getDrawingRect(scrollBounds);
        final float productTopWrapperLimit = topWrapper.getY() + topWrapper.getHeight() - headerHeight;
        final float footerTitleOffset = titleText.getY() + titleText.getHeight() - 15;
        if (footerTitleOffset > t) {
            footerCollapsed = false;
            expandFooter();
        } else {
            footerExpanded = false;
            collapseFooter();
        }
        if (productTopWrapperLimit > t) {
            showSocial();
        } else {
            hideSocial();
        }
    }

    /**
     * The tag set in setupVariations is the variation name. It is used to look up that variation's
     * values and the value label inside the tapped selector.
     */
    private void onSkuSelectorClick(final View v) {
        final String selectedIndex = v.getTag().toString();
        final List<String> variations = variationValues.get(selectedIndex);
        final TextView skuSelectorValue = v.findViewById(R.id.skuSelectorValue);
        showItemSelector(variations, selectedIndex, skuSelectorValue);
    }

    /**
     * Stores the chosen value and then shows the first SKU that matches every selected value. The
     * label updates even when no SKU matches; in that case the previously shown SKU stays.
     */
    private void onItemSelected(ArrayList<SelectorItem> values, String selectedIndex, TextView skuSelectorValue, AdapterView<?> adapterView, View view, int index, long id) {
        if (index != this.selectedIndex) {
            final SelectorItem selectorItem = values.get(index);
            selectedVariations.put(selectedIndex, selectorItem.name);
            selectFirstAvailableSku();
            skuSelectorValue.setText(selectorItem.name);
        }
        hideItemSelector();
    }

    private void hideDescriptionWrapper() {
        if (!destroyed) {
            return;
        }
        descriptionContainer.setVisibility(View.GONE);
    }

    /**
     * Stores one string argument under argName, which onCreate reads back only if it is one of the
     * three keys it checks. If either value is null, the fragment gets no arguments and loads the
     * restored product.
     */
    public static ProductDetailFragment newInstance(String argName, String argValue) {
        final ProductDetailFragment fragment = new ProductDetailFragment();
        if (argName != null && argValue != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(argName, argValue);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private void showItemSelectorOverlay() {
        itemSelectorShown = true;
        AppUtils.showView(itemSelectorOverlay);
    }

    /**
     * Only the active state is set here. Otherwise the image keeps the drawable from the layout,
     * and resetFavourite can set the inactive one later.
     */
    private void setupFavourite() {
        if (FavouritesFragment.isFavourite(getActivity(), product.getId())) {
            favouriteImage.setImageResource(R.drawable.favourite_active);
            AppUtils.showWithScale(favouriteImage);
        }
        favouriteImage.setOnClickListener(this::onFavouriteClick);
    }

    /**
     * Fetches the category list, picks the category that matches the product's categories,
     * searches products by that category's query and shows them in the slider. When no category
     * matches, only the spinner is hidden.
     */
    private void loadRelated() {
        relatedProgress.setVisibility(View.VISIBLE);
        Category.getVtexCategories(getActivity(), new ArgRunner() {
            @Override
            public void run(Object first, Object second) {
            }

            @Override
            public void run(Object categoriesObject) {

                // The activity or view may be gone by the time the categories arrive, so nothing
                // runs in that case.
                if (!(getActivity() == null || destroyed)) {
                    final List<Category> categories = (List<Category>) categoriesObject;
                    final Category category = Category.getCategoryByName(categories, getProductOf(ProductBaseFragment.this).getCategories());

                    if (category == null) {
                        runOnUiThreadSafely(this::hideRelatedProgress);
                        return;
                    }
                    final HashMap<String, String> map = new HashMap<>();
                    // The category's search query is sent as the fq parameter of the product
                    // search.
                    map.put("fq", category.getSearchQuery());
                    searchRelatedOf(ProductBaseFragment.this, map, new ArgRunner() {
                        @Override
                        public void run(Object first, Object second) {
                        }

                        @Override
                        public void run(Object extra) {
                            runOnUiThreadSafely(() -> showRelated(extra));
                        }

                        private void showRelated(Object extra) {
                            // The adapter is kept in relatedAdapter so that onFragmentHidden can
                            // redraw the rows later.
                            setRelatedAdapter(ProductBaseFragment.this, AppUtils.createProductAdapter(getView(), (ArrayList<Product>) extra, R.id.related, R.id.relatedProgress, "ORDERS", listener, new ProductPricing() {
                                @Override
                                public void onProductClicked(Product product) {
                                    getScrollView(ProductBaseFragment.this).scrollTo(0, 0);
                                    CatalogState.getInstance().setFlag(true);
                                    if (listener != null) {
                                        listener.openProductById(product.getId());
                                    }
                                }

                                @Override
                                public int addOne(Sku sku) {
                                    final int updatedQuantity;
                                    if (Cart.getInstance().isCompatible(sku)) {
                                        final Sku cartSku = Cart.getInstance().getById(sku.getId());
                                        updatedQuantity = cartSku != null ? cartSku.getSelectedQuantity() : sku.getSelectedQuantity();
                                        if (Cart.getInstance().isSkuCartLimitExceeded(sku, 1)) {
                                            showCartLimitReachedToast();
                                        } else if (Cart.getInstance().isExpressModeCartLimitExceeded(sku, 1)) {
                                            showCartLimitMessage(false);
                                        } else {
                                            final int increasedQuantity = Cart.getInstance().increaseItemQuantity(sku);
                                            if (listener != null) {
                                                listener.refreshTotalsAndHideBackArrow();
                                            }
                                            return increasedQuantity;
                                        }
                                    } else {
                                        showCartLimitDialog(true);
                                        updatedQuantity = 0;
                                    }
                                    return updatedQuantity;
                                }

                                @Override
                                public int addOneAt(int index) {
                                    return 0;
                                }

                                @Override
                                public int subtractOneAt(int index) {
                                    return 0;
                                }

                                @Override
                                public int subtractOne(Sku sku) {
                                    final int quantity = Cart.getInstance().decreaseItemQuantity(sku, getActivity());
                                    if (listener != null) {
                                        listener.refreshTotalsAndHideBackArrow();
                                    }
                                    return quantity;
                                }
                            }, true));
                        }
                    });
                }
            }

            private void hideRelatedProgress() {
                getRelatedProgress(ProductBaseFragment.this).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The SKU formats the number for display, the counterpart of getQuantityFromUi. It falls back
     * to the first SKU when none is selected.
     */
    private void setQuantityText(int quantity) {
        final Sku pSku = selectedSku == null ? getDefaultSku() : selectedSku;
        quantityText.setText(pSku.getDisplayableQuantity(quantity));
    }

    private void setupScrollListener() {
        // Converts the 144 dp header height to pixels, for example 432 px at a density of 3.
        // onScrollChanged subtracts it from the top wrapper's bottom.
        final float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144, getResources().getDisplayMetrics());
        this.scrollView.setScrollViewListener((view, l, t, oldl, oldt) -> onScrollChanged(pxHeight, view, l, t, oldl, oldt));
    }

    /**
     * For each variation of the given SKU, collects the distinct values across all SKUs,
     * preselects the value when only one exists, and adds a selector row when the user has a
     * choice. A product with one variation always gets a row, even with a single value. With
     * several variations, variations that have only one value get no row. Afterwards the first SKU
     * matching the preselection is shown.
     */
    protected void setupVariations(Sku selectedSku) {
        final String[] variations = selectedSku.getVariations();
        for (final String variation : variations) {
            final List<String> values = new ArrayList<>();
            for (final Sku sku : product.getSkus()) {
                final String value = sku.getVariationValue(variation);
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
                // With price sorting on, each SKU's 450x450 main image is prefetched. This happens
                // inside the variation loop, so it runs once per variation for every SKU.
                if (StoreConfig.getComponent().isSortedByPrice()) {
                    // Prefetch the SKU main image
                    Picasso.with(getActivity()).load(sku.getMainImage(450, 450)).fetch();
                }
            }
            variationValues.put(variation, values);
            // For example, values [Red] preselect Red, while [Red, Blue] leave the choice null.
            // With a null choice no SKU matches until the user picks a value.
            final String defaultValue = values.size() == 1 ? values.get(0) : null;
            selectedVariations.put(variation, defaultValue);
            if ((variations.length > 1 && values.size() > 1) || variations.length == 1) {
                final LinearLayout selector = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.product_sku_selector, skuSelectorWrapper, false);
                final TextView skuSelectorText = selector.findViewById(R.id.skuSelectorText);
                skuSelectorText.setText(variation);
                selector.setTag(variation);
                if (values.size() == 1) {
                    ((TextView) selector.findViewById(R.id.skuSelectorValue)).setText(values.get(0));
                }
                selector.setOnClickListener(this::onSkuSelectorClick);
                skuSelectorWrapper.addView(selector);
            }
        }

        selectFirstAvailableSku();
    }

    /**
     * Resets the variation maps and disables buying until a SKU is made current. A SKU without
     * variations is made current directly, which enables buying if it has stock. Otherwise it is
     * only previewed, leaving selectedSku and the buy button alone, and the selectors decide the
     * current SKU.
     */
    protected void bindSku(Sku selectedSku) {
        variationValues = new HashMap<>();
        selectedVariations = new HashMap<>();
        setBuyEnabled(false);
        if (selectedSku.getVariations() == null) {
            updateSku(selectedSku);
        } else {
            onSkuChanged(selectedSku);
            updateSkuUi(selectedSku, true);
            setupVariations(selectedSku);
        }
    }

    /**
     * A SKU with cross delivery needs the dialog's confirmation, which then calls addToCart.
     * selectedSku must already be set; only updateSkuUi, when it sets selectedSku, enables the
     * button that leads here.
     */
    protected void buy() {
        if (selectedSku.hasCrossDelivery()) {
            AppUtils.showCrossDeliveryDialog(getActivity(), true, this::addToCart);
        } else {
            addToCart();
        }
    }

    /**
     * Adds one key/value row for each specification whose key is not in the store's filter names,
     * in the TreeMap's sorted key order. The section is hidden when no rows were added, including
     * when the map is null.
     */
    protected void setupSpecifications(TreeMap<String, String> specifications) {
        int specs = 0;
        if (specifications != null) {
            final Iterator<String> keysIterator = specifications.keySet().iterator();
            while (keysIterator.hasNext()) {
                final String key = keysIterator.next();
                final String value = specifications.get(key);
                if (!StoreConfig.getComponent().getFilterNames().contains(key)) {
                    final LinearLayout spec = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.sublayout_specification, specificationsLayout, false);
                    final TextView keyText = spec.findViewById(R.id.key);
                    final TextView valueText = spec.findViewById(R.id.value);
                    keyText.setText(key);
                    valueText.setText(value);
                    // The row for the map's last key has its background resource removed.
                    if (!keysIterator.hasNext()) {
                        spec.setBackgroundResource(0);
                    }
                    specificationsLayout.addView(spec);
                    specs++;
                }
            }
        }
        specificationsWrapper.setVisibility(specs == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Makes sku the current SKU and refreshes the UI. This also enables buying when the SKU has
     * stock.
     */
    protected void updateSku(Sku sku) {
        updateSkuUi(sku, false);
    }

    /**
     * Draws the whole page for product and must run after bindViews. The SKU given by skuId, or
     * else the first SKU, drives the quantity formatting, the promotions and the initial binding.
     */
    protected void renderProduct() {
        if (product == null) {
            return;
        }
        final Sku selectedSku;
        if (skuId != null) {
            selectedSku = getProduct().getSkuById(skuId);
            this.selectedSku = selectedSku;
        } else {
            selectedSku = null;
        }
        final Sku pSku = selectedSku == null ? getDefaultSku() : selectedSku;
        Log.logMain("Product: " + product.getId());
        quantity = 1;
        setQuantityText(1);
        // The quantity is always 1 at this point, so the subtract button starts dimmed and
        // disabled.
        subtractQuantityButton.setAlpha(disabledAlpha);
        if (quantity <= 1) {
            subtractQuantityButton.setEnabled(false);
        }
        if (FeatureFlags.promotionsEnabled) {
            // Each promotion's image comes from its resource id. Promotions that report no
            // resource id are skipped.
            if (pSku.hasActivePromotions()) {
                final ProductDetailLayout productDetailLayout = detailLayout;
                productDetailLayout.showPromotionLayout();

                if (pSku.showPriceDiffPercentage()) {
                    detailLayout.setHighlightTextViewText(pSku.getPriceDiffPercentageFormatted(getActivity()));
                }

                final LinearLayout.LayoutParams onSaleImageViewParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                onSaleImageViewParams.setMargins(0, 0, 0, 1);

                for (final Promotion promo : pSku.getPromotionList()) {
                    final Integer imgResId = promo.getPromotionImageResource();

                    if (!Promotion.NO_IMAGE_RESOURCE_ID.equals(imgResId)) {
                        final ImageView imageView = new ImageView(getActivity());
                        imageView.setImageResource(imgResId);
                        imageView.setLayoutParams(onSaleImageViewParams);
                        detailLayout.addPromotionView(imageView);
                    }
                }
                if (pSku.hasLabelPromotion()) {
                    setLabelPromotion(pSku.getLabelName());
                }
            }
        }

        titleText.setText(product.getName());
        pricesLayout.setProductTitleFooterText(product.getName());
        brandText.setText(product.getBrand());
        // The description is HTML and is shown as spannable text.
        descriptionText.setText(Html.fromHtml(product.getDescription()), TextView.BufferType.SPANNABLE);

        if (!product.hasDescription()) {
            descriptionWrapper.setVisibility(View.GONE);
        }

        arrowDownDescription.setEnabled(false);
        arrowDownSpec.setEnabled(false);

        // loadRelated starts an asynchronous fetch; the other steps run at once. bindSku comes
        // after the buy listener is set, so the buy state it sets applies to a wired button.
        setupSpecifications(product.getSpecifications());
        setupFavourite();
        loadRelated();
        setupScrollListener();
        setupClickListeners();

        bindSku(pSku);

        AppUtils.showView(productWrapper, this::hideDescriptionWrapper);

        // When express delivery is preferred and the first SKU cannot ship express, buying is
        // disabled, overriding whatever bindSku set.
        if (StoreConfig.getComponent().isExpressPreferred() && !getDefaultSku().isExpressDeliverySupported()) {
            setBuyEnabled(false);
        }
    }

    /**
     * Refreshes prices, promotion labels, the ref id and images for sku. With isVariationRefresh
     * true, the SKU is only previewed and selectedSku and the buy button stay unchanged. An
     * out-of-stock SKU shows the out-of-stock text in place of prices, and onSkuChanged is not
     * called for it.
     */
    protected void updateSkuUi(Sku sku, boolean isVariationRefresh) {
        if (sku == null) {
            return;
        }
        if (!isVariationRefresh) {
            selectedSku = sku;
        }
        if (sku.hasStock()) {
            if (!isVariationRefresh) {
                setBuyEnabled(true);
            }
            // Formatted prices arrive through callbacks, which then write into the prices layout.
            sku.getBestPriceFormatted((bestPriceFormatted) -> setBestPriceText(bestPriceFormatted));
            if (sku.showListPrice()) {
                sku.getListPriceFormatted((listPriceFormatted) -> setListPriceText(listPriceFormatted));
            } else {
                pricesLayout.hideListPrice();
            }
            if (sku.showPriceDiffPercentage()) {
                pricesLayout.setPromoText(sku.getPriceDiffPercentageFormatted(getActivity()));
                detailLayout.setHighlightTextViewText(sku.getPriceDiffPercentageFormatted(getActivity()));
            } else {
                pricesLayout.hidePromotionLabel();
            }
            if (sku.showPriceByUnit()) {
                sku.getPriceByUnitFormatted((priceByUnitFormatted) -> setUnitPriceText(priceByUnitFormatted));
            } else {
                pricesLayout.hideUnitPrice();
            }
            onSkuChanged(sku);
        } else {
            if (!isVariationRefresh) {
                setBuyEnabled(false);
            }
            final String outOfStock = getResources().getString(R.string.outOfStock);
            pricesLayout.setProductBestPriceText(outOfStock);
            pricesLayout.hideListPrice();
            pricesLayout.hidePromotionLabel();
        }
        if (refIdText != null) {
            final String refId = sku.getRefId();
            refIdText.setText(refId);
            // The separator shows only when the ref id is not blank and the ref id text is
            // visible.
            slashSeparator.setVisibility(!AppUtils.isBlank(refId) && refIdText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        // The image area is reset before loading, so a previous SKU's promotion image does not
        // stay on screen.
        detailLayout.hideProductImage();
        detailLayout.showLoading();
        detailLayout.clearPromotionImage();
        final String mainImage = sku.getMainImage();
        detailLayout.loadImages(mainImage, sku.getImages(500, 500));
        if (FeatureFlags.promotionsEnabled) {
            if (sku.hasActivePromotions()) {
                String promotionImage = null;
                // Takes the image of the first promotion that is both active and has an image.
                for (int i = 0; i < sku.getPromotionList().size() && promotionImage == null; i++) {
                    if (sku.getPromotionList().get(i).isActive() && sku.getPromotionList().get(i).hasImage()) {
                        promotionImage = sku.getPromotionList().get(i).getImage();
                    }
                }
                if (promotionImage != null) {
                    detailLayout.loadPromotionImage(promotionImage);
                }
            }
        }
    }

    /**
     * Needs getView() to be non-null, so it runs from onViewCreated before any other view access.
     */
    protected void bindViews() {
        refIdText = getView().findViewById(R.id.productRefId);
        slashSeparator = getView().findViewById(R.id.slash_separator);
        quantityText = getView().findViewById(R.id.productQuantity);
        brandText = getView().findViewById(R.id.productBrand);
        addedLayout = getView().findViewById(R.id.productAdded);
        detailLayout = getView().findViewById(R.id.productDetailLayout);
        pricesLayout = getView().findViewById(R.id.productPricesAndPromosLayout);
        titleText = getView().findViewById(R.id.productTitle);
        TextView installmentsText = getView().findViewById(R.id.productInstallments);
        footerLayout = getView().findViewById(R.id.productFooter);
        buyButton = getView().findViewById(R.id.buy);
        subtractQuantityButton = getView().findViewById(R.id.subtractQuantity);
        itemSelectorOverlay = getView().findViewById(R.id.itemSelectorOverlay);
        itemSelectorList = getView().findViewById(R.id.itemSelectorList);
        itemSelectorText = getView().findViewById(R.id.itemSelectorText);
        scrollView = getView().findViewById(R.id.productScroll);
        retryView = getView().findViewById(R.id.retry);
        productNotFoundView = getView().findViewById(R.id.productNotFound);
        errorMessageText = getView().findViewById(R.id.productErrorMessage);
        errorWrapper = getView().findViewById(R.id.errorWrapper);
        socialWrapper = getView().findViewById(R.id.socialWrapper);
        skuSelectorWrapper = getView().findViewById(R.id.skuSelectorWrapper);
        addQuantityButton = getView().findViewById(R.id.addQuantity);
        closeOverlayButton = getView().findViewById(R.id.closeOverlay);
        shareButton = getView().findViewById(R.id.share);
        toListButton = getView().findViewById(R.id.toList);
        relatedWrapper = getView().findViewById(R.id.relatedWrapper);
        relatedSliderWrapper = getView().findViewById(R.id.relatedSliderWrapper);
        arrowDownRelated = getView().findViewById(R.id.arrowDownRelated);
        relatedList = getView().findViewById(R.id.related);
        topWrapper = getView().findViewById(R.id.topWrapper);
        favouriteImage = getView().findViewById(R.id.favourite);
        specificationsLayout = getView().findViewById(R.id.specifications);
        specificationsWrapper = getView().findViewById(R.id.productSpecificationsWrapper);
        relatedProgress = getView().findViewById(R.id.relatedProgress);
        descriptionText = getView().findViewById(R.id.productDescription);
        descriptionWrapper = getView().findViewById(R.id.descriptionWrapper);
        arrowDownDescription = getView().findViewById(R.id.arrowDownDescription);
        arrowDownSpec = getView().findViewById(R.id.arrowDownSpec);
        productWrapper = getView().findViewById(R.id.productWrapper);
        descriptionContainer = getView().findViewById(R.id.productDescriptionWrapper);
    }

    protected void setLabelPromotion(String labelPromotion) {
        pricesLayout.showPromotionLabel(labelPromotion);
    }

    protected void expandFooter() {

        // Runs only on a change into the expanded state. The flag is set before the animation so
        // repeated scroll events return here early.
        if (footerExpanded) {
            return;
        }
        footerExpanded = true;
        final int targetHeight = (int) getResources().getDimension(R.dimen.productFooterHeight);
        final int expandedHeight = (int) getResources().getDimension(R.dimen.productFooterHeightExpanded);
        final Animation footerExpandAnimation = new HeightAnimation(footerLayout, targetHeight - expandedHeight, expandedHeight);
        footerExpandAnimation.setDuration(300);
        footerExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                /*empty*/
            }

            @Override
            public void onAnimationStart(Animation animation) {
                /*empty*/
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /*empty*/
            }
        });
        // Prices are hidden as the footer grows toward the expanded height.
        pricesLayout.hidePrices();
        footerLayout.startAnimation(footerExpandAnimation);
    }

    public void showSocial() {
        if (!socialVisible) {
            AppUtils.showView(socialWrapper);
            socialVisible = true;
        }
    }

    protected void collapseFooter() {

        // Mirror of expandFooter. It runs once per change into the collapsed state, clearing the
        // prices while the footer shrinks to its normal height.
        if (footerCollapsed) {
            return;
        }
        footerCollapsed = true;
        final int expandedHeight = (int) getResources().getDimension(R.dimen.productFooterHeightExpanded);
        final int targetHeight = (int) getResources().getDimension(R.dimen.productFooterHeight);
        final Animation footerCollapseAnimation = new HeightAnimation(footerLayout, expandedHeight - targetHeight, targetHeight);
        footerCollapseAnimation.setDuration(300);
        footerCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                /*empty*/
            }

            @Override
            public void onAnimationStart(Animation animation) {
                /*empty*/
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /*empty*/
            }
        });
        pricesLayout.clearPrices();
        footerLayout.startAnimation(footerCollapseAnimation);
    }

    /**
     * Redraws the related rows from their current data. It does nothing if the slider adapter was
     * never set or has been released.
     */
    @Override
    public void onFragmentHidden() {
        if (relatedAdapter != null) {
            relatedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back first closes an open variation overlay and consumes the press. Returning false lets the
     * caller handle back as usual.
     */
    @Override
    public boolean handlesBackPress() {

        if (itemSelectorShown) {
            hideItemSelector();
            return true;
        }
        return false;
    }

    /**
     * Requires product to be set. Index 0 is the first SKU.
     */
    protected Sku getDefaultSku() {
        return product.getSku(0);
    }

    /**
     * Refetches the product to refresh the stock of the first SKU. A null response sets its stock
     * to zero before the UI refresh. The fetched product only serves as that null check; the SKU
     * updated belongs to the product already held. Related products are reloaded as well.
     */
    @Override
    public void resetState() {
        if (product == null) {
            return;
        }
        VtexApi.fetchProductById(getActivity(), product.getId(), new ResponseCallback<Product>() {

            @Override
            public void onError(String errorMessage) {
                /*empty*/
            }

            @Override
            public void onResponse(Product product) {
                runOnUiThreadSafely(() -> refreshSku(product));
            }

            private void refreshSku(Product product) {
                final Sku defaultSku = getDefaultSku();
                if (product == null) {
                    defaultSku.setStock(0);
                }
                updateSku(defaultSku);
            }

            @Override
            public void onUnauthorized() {
                /*empty*/
            }
        });
        if (!destroyed) {
            loadRelated();
        }
    }

    protected Product getProduct() {
        return product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent keys leave the fields null, which loadProductFromSource relies on to choose its
        // source.
        if (getArguments() != null) {
            productIdArg = getArguments().getString("pi", null);
            productLinkArg = getArguments().getString("pl", null);
            productEanArg = getArguments().getString("pe", null);
            Log.logMain("Pl: " + productLinkArg);
            Log.logMain("Pe: " + productEanArg);
            Log.logMain("Pi: " + productIdArg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_page, container, false);
    }

    /**
     * Releases the view references. destroyed is set first, so callbacks that check it skip their
     * view work. Fields not listed here keep their old views until onViewCreated binds them again.
     */
    @Override
    public void onDestroyView() {
        destroyed = true;
        pricesLayout = null;
        brandText = null;
        refIdText = null;
        slashSeparator = null;
        detailLayout = null;
        quantityText = null;
        titleText = null;
        addedLayout = null;
        relatedAdapter = null;
        footerLayout = null;
        buyButton = null;
        subtractQuantityButton = null;
        itemSelectorOverlay = null;
        itemSelectorAdapter = null;
        itemSelectorList = null;
        itemSelectorText = null;
        scrollView = null;
        retryView = null;
        productNotFoundView = null;
        errorMessageText = null;
        errorWrapper = null;
        socialWrapper = null;
        skuSelectorWrapper = null;
        addQuantityButton = null;
        closeOverlayButton = null;
        shareButton = null;
        toListButton = null;
        relatedWrapper = null;
        relatedSliderWrapper = null;
        arrowDownRelated = null;
        relatedList = null;
        topWrapper = null;
        favouriteImage = null;
        specificationsLayout = null;
        specificationsWrapper = null;
        relatedProgress = null;
        super.onDestroyView();
    }

    /**
     * Drops the listener and then uses reflection to set the framework Fragment's private
     * mChildFragmentManager field to null. If that field is missing or not accessible, a
     * RuntimeException is thrown.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        try {
            // Reset the framework's private child fragment manager
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the product with the selected SKU id, or null when no SKU was made current,
        // together with the quantity.
        final Product pProduct = product;
        if (pProduct != null) {
            final Activity activity = getActivity();
            final Sku sku = selectedSku == null ? null : selectedSku;
            pProduct.save(activity, sku == null ? null : sku.getId(), quantity);
        }
    }

    /**
     * Order matters here. Views are bound and disabledAlpha is read before loadProduct, whose
     * callbacks use both. The retry and not-found click handlers are set here because they are
     * needed before any product exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        destroyed = false;
        bindViews();
        final TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.subtractQuantityButtonDisabledAlpha, typedValue, true);
        disabledAlpha = typedValue.getFloat();
        listener.onFragmentStarted("PRODUCT");
        retryView.setOnClickListener(this::onRetryClick);
        productNotFoundView.setOnClickListener(this::onProductNotFoundClick);
        loadProduct();
    }

    /**
     * Always uses the first SKU, not the selected one.
     */
    void trackSkuView() {
        listener.addSkuToShoppingList(product.getSku(0), "ORDERS");
    }

    /**
     * May be called after the view is gone, so it checks the image first.
     */
    public void resetFavourite() {
        if (favouriteImage == null) {
            return;
        }
        favouriteImage.setImageResource(R.drawable.favourite_inactive);
        AppUtils.showWithScale(favouriteImage);
    }

    /**
     * A disabled buy button is drawn at half alpha. addToCart also checks isEnabled, so a disabled
     * button adds nothing.
     */
    protected void setBuyEnabled(boolean enabled) {
        buyButton.setEnabled(enabled);
        buyButton.setAlpha(enabled ? 1 : 0.5f);
    }

    /**
     * Called from renderProduct, so these controls have no handlers before a product is shown. The
     * to-list button becomes visible only at that point.
     */
    protected void setupClickListeners() {
        buyButton.setOnClickListener(this::onBuyClick);
        addQuantityButton.setOnClickListener(this::onAddQuantityClick);
        subtractQuantityButton.setOnClickListener(this::decreaseQuantity);
        closeOverlayButton.setOnClickListener(this::onCloseOverlayClick);
        itemSelectorOverlay.setOnClickListener(this::onItemSelectorOverlayClick);
        shareButton.setOnClickListener(this::onShareClick);
        toListButton.setVisibility(View.VISIBLE);
        toListButton.setOnClickListener(this::onToListClick);
        relatedWrapper.setOnClickListener(this::toggleRelated);
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    /**
     * Scans the SKUs in order and shows the first one whose value for every selected variation
     * equals the choice. A null choice matches nothing. For example, choices {Color=Red, Size=M}
     * skip a Red/S SKU and take the first Red/M. When the map is empty, the first SKU matches.
     * When nothing matches, the shown SKU is left unchanged.
     */
    protected void selectFirstAvailableSku() {
        Sku firstAvailableSku = null;
        int cont = 0;
        while (cont < product.getSkuListSize() && firstAvailableSku == null) {
            final Sku sku = product.getSku(cont);
            boolean match = true;
            for (final String variation : selectedVariations.keySet()) {
                if (!match) {
                    break;
                }
                final String value = sku.getVariationValue(variation);
                match = value != null && value.equals(selectedVariations.get(variation));
            }
            if (match) {
                firstAvailableSku = sku;
            }
            cont++;
        }
        if (firstAvailableSku != null) {
            updateSku(firstAvailableSku);
        }
    }

    /**
     * Static accessors through which several anonymous callbacks above reach the fragment's
     * private state.
     */
    static String getEanArg(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.productEanArg;
    }

    static View getErrorWrapper(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.errorWrapper;
    }

    static boolean isDestroyed(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.destroyed;
    }

    static Product getProductOf(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.product;
    }

    static TextView getErrorMessageText(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.errorMessageText;
    }

    static String getProductIdArg(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.productIdArg;
    }

    static View getProductNotFoundView(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.productNotFoundView;
    }

    static ObservableScrollView getScrollView(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.scrollView;
    }

    static View getRelatedProgress(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.relatedProgress;
    }

    static View getRetryView(ProductBaseFragment productBaseFragment) {
        return productBaseFragment.retryView;
    }

    static void setProduct(ProductBaseFragment baseFragment, Product product) {
        baseFragment.product = product;
    }

    static void setRelatedAdapter(ProductBaseFragment productBaseFragment, AnimationAdapter animationAdapter) {
        productBaseFragment.relatedAdapter = animationAdapter;
    }

    static void searchRelatedOf(ProductBaseFragment baseFragment, HashMap map, ArgRunner argRunner) {
        baseFragment.searchRelated(map, argRunner);
    }

    static void loadProductByIdOf(ProductBaseFragment productBaseFragment, ProductListener productListener) {
        productBaseFragment.loadProductById(productListener);
    }
}
