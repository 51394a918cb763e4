/*
 * Acts as the single activity that hosts the shop's screens: one content fragment slot, the
 * minicart, the navigation drawer, the toolbar and several overlays. It implements the listener
 * interfaces that fragments and views call to navigate. Every fragment it shows goes through
 * scheduleFragment, which drops requests while appBlocked is set and then commits a replace
 * transaction on the UI thread. That transaction locks back presses for a short window. Start-up
 * runs onCreate, initViews and routeInitialScreen, which choose sign-in, a promotion banner, a
 * location check or the home screen from configuration flags. Network callbacks for cart, session,
 * availability and version checks return to the UI thread before touching views, and sign-out,
 * session expiry and the blocked state reset the back stack.
 */
package com.dalnetia.vtex;

import app.analytics.AnalyticsListener;
import app.api.AndroidSdk;
import app.api.AppPreferences;
import app.api.AppRating;
import app.api.AppUpdateUtils;
import app.api.AppUtils;
import app.api.CatalogState;
import app.api.IntentUtils;
import app.api.Log;
import app.api.PushNotifications;
import app.api.RetryingUnauthorizedHandler;
import app.api.ViewBinder;
import app.api.ViewClickListener;
import app.api.VtexApi;
import app.store.StoreConfig;
import app.contracts.ArgRunner;
import app.contracts.DetachableListener;
import app.contracts.ErrorArgRunner;
import app.contracts.FormListener;
import app.contracts.IndexCallback;
import app.contracts.NavigationListener;
import app.contracts.PairListener;
import app.contracts.ResponseCallback;
import app.contracts.SearchView;
import app.contracts.StoreListener;
import app.contracts.ValueRunner;
import app.service.AdvertisementService;
import app.service.AppAvailabilityService;
import app.service.CollectionCache;
import app.service.CustomCategoryCache;
import app.service.ShoppingListService;
import app.service.VtexSessionService;
import app.service.WebShopButtonVisibilityService;
import app.shoppinglist.UserListsActivity;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalnetia.vtex.activities.CartSyncSummaryActivity;
import com.dalnetia.vtex.activities.Checkout;
import com.dalnetia.vtex.deeplink.CustomDeepLink;
import com.dalnetia.vtex.deeplink.DeepLinkRouter;
import com.dalnetia.vtex.fragments.AppBlockedFragment;
import com.dalnetia.vtex.fragments.BaseFragment;
import com.dalnetia.vtex.fragments.CartSyncFragment;
import com.dalnetia.vtex.fragments.CategoriesFragment;
import com.dalnetia.vtex.fragments.CategoryFragment;
import com.dalnetia.vtex.fragments.ContentWebFragment;
import com.dalnetia.vtex.fragments.CouponsFragment;
import com.dalnetia.vtex.fragments.EmptyFragment;
import com.dalnetia.vtex.fragments.FavouritesFragment;
import com.dalnetia.vtex.fragments.HomeFragment;
import com.dalnetia.vtex.fragments.HomeWebFragment;
import com.dalnetia.vtex.fragments.ListDetailHeaderFragment;
import com.dalnetia.vtex.fragments.MinicartFragment;
import com.dalnetia.vtex.fragments.OnlyChannelFragment;
import com.dalnetia.vtex.fragments.OrderPageFragment;
import com.dalnetia.vtex.fragments.OrdersFragment;
import com.dalnetia.vtex.fragments.PaymentFragment;
import com.dalnetia.vtex.fragments.ProductDetailFragment;
import com.dalnetia.vtex.fragments.ProductBaseFragment;
import com.dalnetia.vtex.fragments.ProductListFragment;
import com.dalnetia.vtex.fragments.PromotionBannerFragment;
import com.dalnetia.vtex.fragments.ReloadableFragment;
import com.dalnetia.vtex.fragments.SearchFragment;
import com.dalnetia.vtex.fragments.SignInFragment;
import com.dalnetia.vtex.fragments.VtexSignInFragment;
import com.dalnetia.vtex.fragments.StoreSelectorFragment;
import com.dalnetia.vtex.models.Advertisement;
import com.dalnetia.vtex.models.AppAvailabilityStatus;
import com.dalnetia.vtex.models.Banner;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.models.Session;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.models.WebShopButtonVisibility;
import com.dalnetia.vtex.service.response.QrPaymentUrlResponse;
import com.dalnetia.vtex.views.ConfirmationDialog;
import com.dalnetia.vtex.views.CustomNavigationView;
import com.dalnetia.vtex.views.CustomToolbar;
import com.dalnetia.vtex.views.FavoriteCartelMessage;
import com.dalnetia.vtex.views.RatingCommentDialog;
import com.dalnetia.vtex.views.RatingDialog;
import com.dalnetia.vtex.views.SearchOverlayView;
import com.dalnetia.vtex.views.ShoppingCartelMessage;
import com.dalnetia.vtex.views.StoreRatingDialog;
import com.dalnetia.vtex.views.UpdateDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class Main extends BaseLocationActivity
        implements SearchView, StoreListener, BaseFragment.BackHandlerInterface, NavigationListener, FormListener, DetachableListener, IndexCallback {

    /**
     * Shown as an overlay and hidden by keepShopping, or by onBackPressed in guest mode when it is
     * visible.
     */
    private RelativeLayout onlyChannelOverlay;

    private FavoriteCartelMessage favoriteCartelMessage;
    /**
     * Its visibility is the test for whether the minicart is open; opening and closing go through
     * MinicartFragment.
     */
    private RelativeLayout miniCartLayout;

    private CustomNavigationView navigationView;
    private AppBarLayout appBarLayout;
    private SearchOverlayView searchOverlay;
    private ShoppingCartelMessage shoppingCartelMessage;
    /**
     * Created in onCreate around the toolbar; addScrollListener hands fragments' scrollable views
     * to it.
     */
    private ViewBinder scrollController;
    private CustomToolbar toolbar;
    private DrawerLayout drawerLayout;

    /**
     * Set by registerFragment and read by back handling, the sign-in guard and the CART_SYNC
     * checks; it is null until a fragment registers.
     */
    private BaseFragment currentFragment;

    private RelativeLayout progressLayout;
    private RelativeLayout salesChannelOverlay;
    /**
     * Taken from the application in onCreate; showFragmentNow and handleDeepLink check it for null
     * before sending hits.
     */
    private Tracker tracker;

    /**
     * Analytics client from the application; receives the checkout, login, scan-open and rating
     * events.
     */
    private AnalyticsListener appEventLogger;
    /**
     * Set by requestSignIn when it gets a non-null id. handlePendingAction reads it after sign-in and
     * then clears it.
     */
    private String pendingAction = null;
    /**
     * False while a fragment transition runs; onBackPressed returns at once until allowNavigation
     * sets it back.
     */
    private boolean canNavigate = true;
    /**
     * Null until a location has been received. onLocationPermissionGranted uses null to choose between running the
     * location-access flow and just refreshing the last known location.
     */
    private Location lastLocation;

    /**
     * While set, scheduleFragment drops every fragment except AppBlockedFragment, and the drawer
     * will not open. Only onAppUnblocked clears it.
     */
    private boolean appBlocked = false; // locks navigation when app is blocked

    /**
     * Hands the view to the controller that onCreate builds around the toolbar.
     */
    @Override
    public void addScrollListener(View scrollableView) {
        scrollController.bind(scrollableView);
    }

    @Override
    public void onScrollDown() {
    }

    @Override
    public void applyQueryParams(SearchQueryParams queryParams) {
        fullTextSearch(queryParams);
    }

    /**
     * There are two cases. The search overlay closes its own search. Any other overlay (the
     * sales-channel or only-channel layout) first lets the sales-channel fragment react through
     * handlesBackPress, whose result is ignored here, and is then hidden; onDetach drops keyboard
     * focus.
     */
    public void closeOverlay(View overlay) {

        if (overlay.getId() == searchOverlay.getId()) {
            searchOverlay.closeSearch();
        } else {
            BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.salesChannelFragment);
            if (fragment != null) fragment.handlesBackPress();
            AppUtils.hideView(overlay);
            onDetach();
        }

    }

    /**
     * The drawer item is selected first, then the category fragment is scheduled with a back-stack
     * entry and a navigation update.
     */
    public void goToCategories(View view) {
        navigationView.selectItem("CATEGORIES");
        showTopFragment(new CategoryFragment(), "CATEGORIES");
    }

    public void goToCoupons(View view) {
        navigationView.selectItem("COUPONS");
        // addNav is false, so navigationView.onNavigated is not called for coupons, unlike the
        // showTopFragment paths.
        showFragmentOptionalBack(new CouponsFragment(), "COUPONS", false);
    }

    public void keepShopping(View view) {
        AppUtils.hideView(onlyChannelOverlay);
    }

    /**
     * The result comes back to onActivityResult under ADD_ORDERS; only RESULT_OK opens the
     * minicart and CartSyncFragment.
     */
    public void openCartSync() {
        Intent intent = new Intent(this, CartSyncSummaryActivity.class);
        startActivityForResult(intent, Request.ADD_ORDERS);
    }

    /**
     * A guest is sent to sign-in with no pending action, so after signing in handlePendingAction
     * shows the start screen rather than resuming the sync.
     */
    public void synchronizeCart(View view) {
        if (User.isLogged(this)) {
            openCartSync();
        } else {
            requestSignIn(null);
        }
    }

    public void startScanner(View view) {
        openScanner();
    }

    /**
     * Sibling views are found by the tags toggle and change under the clicked view's parent, and
     * the change view is enabled only while the content is expanded. Unlike toggleExpand, it also
     * focuses the parent and scrolls the product scroll view to it.
     */
    public void toggleContent(View view) {
        View parent = (View) view.getParent();
        View toggleView = parent.findViewWithTag("toggle");
        View changeView = parent.findViewWithTag("change");
        if (toggleView != null) {
            boolean expanded;
            if (toggleView.getVisibility() == View.VISIBLE) {
                AppUtils.collapse(toggleView, 300);
                expanded = false;
            } else {
                AppUtils.expand(toggleView, 300);
                expanded = true;
            }
            if (changeView != null) {
                changeView.setEnabled(expanded);
            }
            parent.requestFocus();
            // The delay equals the 300 ms toggle animation, so the scroll starts once the expand
            // or collapse has run.
            new Handler().postDelayed(() -> scrollToView(parent), 300);
        }
    }

    /**
     * Same expand or collapse as toggleContent, without the focus change and the scroll.
     */
    public void toggleExpand(View view) {
        View parent = (View) view.getParent();
        View toggleView = parent.findViewWithTag("toggle");
        View changeView = parent.findViewWithTag("change");
        if (toggleView != null) {
            boolean expanded;
            if (toggleView.getVisibility() == View.VISIBLE) {
                AppUtils.collapse(toggleView, 300);
                expanded = false;
            } else {
                AppUtils.expand(toggleView, 300);
                expanded = true;
            }
            if (changeView != null) {
                changeView.setEnabled(expanded);
            }
        }
    }

    /**
     * Does nothing when the current layout has no productScroll view.
     */
    private void scrollToView(View view) {
        ScrollView scrollView = findViewById(R.id.productScroll);
        if (scrollView != null) {
            AppUtils.animateScrollY(scrollView, view.getTop(), 300);
        }
    }


    /**
     * Opens a fragment with the category's page.
     *
     * @param category The category to show.
     */
    private void showCategory(Category category) {
        showTopFragment(CategoriesFragment.newInstanceForCategory(category), "CATEGORIES");
    }

    /**
     * Opens the categories page for a group id instead of a Category object; showCategoryPage
     * prefers this whenever a group is given.
     */
    private void showCategoryById(Integer group) {
        showTopFragment(CategoriesFragment.newInstanceForGroup(group), "CATEGORIES");
    }

    /**
     * Always adds a back-stack entry (showFragmentWithCallback passes addToBackState true); addNav
     * only decides whether the navigation view is told.
     */
    private void showFragmentOptionalBack(Fragment fragment, String tag, boolean addNav) {
        showFragmentWithCallback(fragment, tag, addNav, null);
    }

    @Override
    public void openProductLink(String productLink) {
        showProduct("pl", productLink);
    }

    /**
     * Opens a new ProductBaseFragment for the given product reference.
     *
     * @param type        The kind of reference (pl, pi or pe).
     * @param productLink The product reference.
     */
    private void showProduct(String type, String productLink) {
        showProductDetail(type, productLink, null);
    }

    /**
     * The SKU id is optional; when given, it is set on the fragment before the transaction is
     * scheduled.
     */
    private void showProductDetail(String type, String productLink, String skuId) {
        ProductBaseFragment productFragment = ProductBaseFragment.newInstance(type, productLink);
        if (skuId != null)
            productFragment.setSkuId(skuId);
        showTopFragment(productFragment, "PRODUCT");
    }


    /**
     * The index is used only when categoryName is blank, so the -1 passed by onAutoCompleteClicked always
     * means a lookup by name. When the cached tree is empty or has no match, the tree is fetched
     * again before the search opens.
     */
    private void searchCategory(final int index, String categoryName, String fullText) {
        // The overlay is closed first, so it is gone whichever branch below runs.
        searchOverlay.closeSearch();
        List<Category> categories = CatalogState.getInstance().getCategories(true);
        Category category = AppUtils.isBlank(categoryName) ? Category.getCategoryById(categories, index) : Category.getCategoryByName(categories, categoryName);

        // The full-text path is computed once and used by both the cached and the fetched branch.
        final String items = VtexApi.getFullTextPath(fullText);
        // Refetches when the cached tree is null, empty or has no matching category. A failed
        // fetch only hides the progress and shows a toast, and no search opens.
        if (categories == null || categories.isEmpty() || category == null) {
            showProgressOverlay();
            VtexApi.fetchCategoryTree(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        hideProgress();
                        Toast.makeText(Main.this, getString(R.string.getCategoriesError), Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a successful body is saved. The lookup below runs in both cases, using
                    // whatever tree Category.restore then returns.
                    if (response.isSuccessful() && response.body() != null) {
                        Category.save(Main.this, response.body().string());
                    } else {
                        response.close();
                    }
                    final Category selectedCategory = AppUtils.isBlank(categoryName) ? Category.getCategoryById(Category.restore(Main.this), index) : Category.getCategoryByName(Category.restore(Main.this), categoryName);
                    runOnUiThread(() -> {
                        hideProgress();
                        CatalogState.getInstance().setFlag(true);
                        showSearch(SearchFragment.SearchType.CATEGORY_FULL_TEXT_QUERY, new SearchQueryParams(items), null, selectedCategory);
                    });
                }
            });
        } else {
            CatalogState.getInstance().setFlag(true);
            showSearch(SearchFragment.SearchType.CATEGORY_FULL_TEXT_QUERY, new SearchQueryParams(items), null, category);
        }
    }

    /**
     * Only a cancelled result that carries REQUEST_SIGN_IN does anything: the user is signed out
     * and sign-in reopens with the content fragment's tag as the pending action. Every other
     * result returns with no effect.
     */
    private void handleSignInResult(int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            if (data != null
                    && data.hasExtra("REQUEST_SIGN_IN")) {
                signOut();
                Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragmentContent);
                requestSignIn(fragment != null ? fragment.getTag() : null);
            }
            return;
        }
    }

    /**
     * appBlocked is set before anything else, so scheduleFragment rejects every later request
     * except the AppBlockedFragment shown here. The back stack is cleared first, so back cannot
     * return to a shop screen.
     */
    private void showAppBlocked(AppAvailabilityStatus status) {
        appBlocked = true;
        popAllBackStack();

        if (searchOverlay.getVisibility() == View.VISIBLE) {
            searchOverlay.closeSearch();
        }

        showFragmentOptionalBack(AppBlockedFragment.newInstance(status), "APP_BLOCKED", true);
    }

    /**
     * The start screen is the home decision in goHome, with no callback.
     */
    private void showStartScreen() {
        goHome(null);
    }

    /**
     * A blocked request is dropped silently, callback included. runOnUiThread runs at once on the
     * UI thread and posts otherwise, so network callbacks can call this directly.
     */
    private void scheduleFragment(final Fragment fragment, final String tag, final boolean addNav, final boolean addToBackState, Runnable callback) {
        if (appBlocked && !(fragment instanceof AppBlockedFragment)) {
            return;
        }

        runOnUiThread(() -> showFragmentNow(fragment, tag, addToBackState, addNav, callback));
    }

    /**
     * Replaces the content slot, optionally on the back stack, and reports the screen to
     * analytics. The callback and the navigation hook run even when the transaction threw. commit
     * is asynchronous, so the new fragment may not be attached yet when the callback runs.
     */
    private void showFragmentNow(Fragment fragment, String tag, boolean addToBackStack, boolean addNav, Runnable callback) {
        FragmentManager fragmentManager = getFragmentManager();
        try {
            // back presses are ignored until the transition has finished
            canNavigate = false;
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.anim_left, R.animator.anim_right, R.animator.anim_left,
                            R.animator.anim_right)
                    .replace(R.id.fragmentContent, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            if (addNav) {
                navigationView.onNavigated();
            }
            if (tracker != null) {
                // The string concatenation sends a null tag as the text null.
                tracker.setScreenName("" + tag);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            // Back presses stay ignored for 510 ms, then allowNavigation unlocks them.
            new Handler().postDelayed(() -> allowNavigation(), 510);
        } catch (Exception e) {
            // A failed transaction unlocks at once, because no delayed unlock was posted.
            canNavigate = true;
        }
        if (callback != null) {
            callback.run();
        }
        StoreConfig.getComponent().getNavigationHook().onFragmentShown(tag, this, this);
    }

    /**
     * Shows the minicart spinner and restores the cart. On the UI thread it then reloads the
     * current fragment and the minicart. When the restored cart changed, the static items adapter
     * is reset and the cart view rebuilt; picking an item there opens its product detail with the
     * chosen SKU.
     */
    private void restoreCart() {
        findViewById(R.id.minicartProgress).setVisibility(View.VISIBLE);
        Cart.getInstance().restore(Main.this, true, new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Boolean cartChanged) {
                runOnUiThread(() -> {
                    refreshCurrentFragment();
                    try {
                        getMiniCart().loadCart();
                        if (cartChanged) {
                            MinicartFragment.itemsAdapter = null;
                            getMiniCart().refreshCartView(true, true, new PairListener() {
                                @Override
                                public void onPairSelected(String productLink, String skuId) {
                                    getMiniCart().openMinicart();
                                    CatalogState.getInstance().setFlag(true);
                                    showProductDetail("pi", productLink, skuId);
                                }

                                @Override
                                public void onPairCleared() {
                                    refreshCurrentFragment();
                                }
                            });
                        }
                        findViewById(R.id.minicartProgress).setVisibility(View.GONE);
                    } catch (NullPointerException ignored) {
                    }
                });
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onUnauthorized() {
                signOutIfSessionExpired();
            }
        });
    }

    /**
     * On success, runWithMiniCart(null) refreshes the totals and cart data on the UI thread;
     * errors are ignored.
     */
    private void refreshCart() {
        Cart.getInstance().refresh(this, new ResponseCallback<Void>() {
            @Override
            public void onResponse(Void data) {
                runWithMiniCart(null);
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onUnauthorized() {
                signOutIfSessionExpired();
            }
        });
    }

    /**
     * Looks the minicart fragment up on each call instead of keeping a field; runOnMiniCart is the
     * caller here that checks the result for null.
     */
    public MinicartFragment getMiniCart() {
        return (MinicartFragment) this.getFragmentManager().findFragmentById(R.id.minicartFragment);
    }

    /**
     * A guest is sent to sign-in without a pending action, so the chosen SKUs are not remembered
     * across sign-in.
     */
    @Override
    public void addSkusToShoppingList(List<Sku> skus) {
        if (User.isLogged(this)) {
            UserListsActivity.startForProducts(this, skus);
        } else {
            requestSignIn(null);
        }
    }

    @Override
    public void onShoppingListSelected(ShoppingList shoppingList) {
        // Built as ListDetailHeaderFragment and given the list through the ProductListFragment
        // type before it is shown.
        ProductListFragment listFragment = new ListDetailHeaderFragment();
        listFragment.setShoppingList(shoppingList);
        showFragmentOptionalBack(listFragment, "PRODUCTS_LIST", false);
    }

    @Override
    public void openShoppingLists(boolean eventsOnly) {
        UserListsActivity.startForUserFlag(this, eventsOnly);
    }

    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void showQueryResults(SearchQueryParams queryParams, String title) {
        showSearch(SearchFragment.SearchType.QUERY, queryParams, title, null);
    }

    /**
     * With debug logging on, the tracking id is also stored in preferences. A link whose path ends
     * in /p opens as a product link using only the path, and any other URL becomes a query search
     * through VtexApi.getSearchPath. For example, a path of /blue-shirt/p opens that product,
     * while /sale opens a query page.
     */
    @Override
    public void onBannerClick(Banner banner) {
        Log.logMain(banner.getTrackingId());
        if (StoreConfig.getComponent().isDebugLogging()) {
            AppPreferences.setBannerTrackingId(getApplicationContext(), banner.getTrackingId());
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setAction("Click")
                .setCategory("BannerApp")
                .setLabel(banner.getTrackingId())
                .build());
        try {
            URL url = new URL(banner.getCollectionLink());
            String path = url.getPath();
            if (path.endsWith("/p")) {
                openProductLink(path);
            } else {
                showQueryResults(new SearchQueryParams(VtexApi.getSearchPath(url)), null);
            }
        } catch (MalformedURLException e) {
            Log.logDebugWithThrowable("OnBannerClicked", "An exception was caught when performing a search by banner.", e);
        }
    }

    /**
     * Same routing as onBannerClick but without analytics, and a null banner is ignored.
     * goHomeAndOpenBanner passes it as the callback that runs after home is shown.
     */
    private void openBannerLink(Banner banner) {
        if (banner != null) {
            try {
                URL url = new URL(banner.getCollectionLink());
                String path = url.getPath();
                if (path.endsWith("/p")) {
                    openProductLink(path);
                } else {
                    showQueryResults(new SearchQueryParams(VtexApi.getSearchPath(url)), null);
                }
            } catch (MalformedURLException e) {
                Log.logDebugWithThrowable("PromotionBannerFragment", "An exception was caught in banner view's onClickListener.", e);
            }
        }
    }

    @Override
    public void showQueryPage(SearchQueryParams queryParams, String title, SearchFragment.SearchType queryType) {
        showSearch(queryType, queryParams, title, null);
    }


    /**
     * Every search screen is opened through showTopFragment, so it gets a back-stack entry and a
     * navigation update.
     */
    private void showSearch(SearchFragment.SearchType queryType, SearchQueryParams queryParams,
                            String title, Category category) {
        SearchFragment fragment = SearchFragment.newInstance(queryType, queryParams, title, category);
        showTopFragment(fragment, "SEARCH");
    }


    @Override
    public void showSuggestions(String searchText, List<String> suggestions) {
        searchBreadcrumb(searchText, null, suggestions, null);
    }

    /**
     * Progress shows while the category is looked up by name. A match opens that category page.
     * With no match, a category URL is built from the text, query, suggestions and names, and a
     * plain query search titled with the text opens. hideProgress is posted to the UI thread here;
     * the fragment change is posted by scheduleFragment.
     */
    public void searchBreadcrumb(String text, String searchQuery, List<String> suggestions, List<String> names) {
        showProgressOverlay();
        Category.findCategoryByName(text, suggestions, new ArgRunner() {
            @Override
            public void run(Object first, Object second) {
            }

            @Override
            public void run(Object category) {
                runOnUiThread(() -> hideProgress());
                if (category != null) {
                    showCategory((Category) category, null);
                } else {
                    Log.logTagged("Breacrumb", "Category was not found by name from breadcrumb");
                    showSearch(SearchFragment.SearchType.QUERY, new SearchQueryParams(VtexApi.buildCategoryUrl(text, searchQuery, suggestions,
                            names)), text, null);
                }
            }
        });
    }


    public void searchText(String query) {
        fullTextSearch(new SearchQueryParams(query));
    }

    @Override
    public void onSearchSubmitted(String query) {
        searchText(query);
    }

    /**
     * Closes the search overlay and opens a full-text search with no title and no category.
     */
    private void fullTextSearch(SearchQueryParams queryParams) {
        searchOverlay.closeSearch();
        SearchFragment fragment = SearchFragment.newInstance(SearchFragment.SearchType.FULL_TEXT_QUERY, queryParams, null, null);
        showTopFragment(fragment, "SEARCH");
    }

    @Override
    public void onProductSuggestionClicked(String productId) {
        // The overlay closes before the product opens by id, with type pi.
        searchOverlay.closeSearch();
        CatalogState.getInstance().setFlag(true);
        openProductById(productId);
    }

    /**
     * Extract the payment id from a url and opens the paymentFragment on it if success.
     *
     * @param contents The url of the QR
     */
    private void handleQrPayment(final String contents) {
        // Returns silently when checkout is off; launchScanner and onActivityResult apply the same
        // check before getting here.
        if (!StoreConfig.getComponent().isCheckoutEnabled())
            return;

        if (StringUtils.isEmpty(contents)) {
            Toast.makeText(Main.this, R.string.qr_payment_parse_error, Toast.LENGTH_SHORT).show();
            Log.logTagged("QR Payment error", "Empty scanned data");
            return;
        }

        // The scanned text is parsed as a URI; without a payment query parameter the method ends
        // with the parse-error toast.
        Uri uri = Uri.parse(contents);
        if (!uri.getQueryParameterNames().contains("payment")) {
            Toast.makeText(Main.this, R.string.qr_payment_parse_error, Toast.LENGTH_SHORT).show();
            Log.logTagged("QR Payment error", "Scanned url does not contain a 'payment' query parameter.");
            return;
        }

        String paymentParameter = uri.getQueryParameter("payment");

        String paymentData;
        try {
            // The parameter holds Base64 text of a JSON object. For example, Base64 of
            // {"paymentId":"42"} gives paymentData 42. Bad Base64 throws IllegalArgumentException
            // and bad JSON throws JSONException, and both end with the same toast. A missing
            // paymentId gives an empty string, which is still sent.
            String decoded = new String(Base64.decode(paymentParameter, Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(decoded);
            paymentData = obj.optString("paymentId");
        } catch (JSONException | IllegalArgumentException e) {
            Toast.makeText(Main.this, R.string.qr_payment_parse_error, Toast.LENGTH_SHORT).show();
            Log.logTagged("QR Payment error", e.getMessage());
            e.printStackTrace();
            return;
        }

        // Shows the progress overlay. Every callback path below hides it again through stopProgress.
        startProgress();
        // Retries come from RetryingUnauthorizedHandler: onRetry sends the same request again and
        // onRetryExhausted sends the user to sign-in.
        ShoppingListService.getInstance(Main.this).generateQrPaymentUrl(
                paymentData,
                new RetryingUnauthorizedHandler<QrPaymentUrlResponse>(Main.this) {

                    @Override
                    protected void onRetryExhausted() {
                        stopProgress();
                        Main.this.requestSignIn(null);
                    }

                    @Override
                    protected void onRetry() {
                        // A retry repeats the request with this same handler, so its retry count
                        // holds.
                        ShoppingListService.getInstance(Main.this).generateQrPaymentUrl(paymentData, this);
                    }

                    @Override
                    public void onResponse(QrPaymentUrlResponse response) {
                        stopProgress();
                        if (response.isSuccess()) {
                            // A successful response opens its redirect URL in a PaymentFragment; a
                            // failed one joins the server's error messages into the log.
                            showTopFragment(PaymentFragment.newInstance(response.getRedirectUrl()), "QR_PAYMENT");
                        } else {
                            Toast.makeText(Main.this, R.string.qr_payment_error_occurred, Toast.LENGTH_SHORT).show();
                            Log.logTagged("QR Payment error", StringUtils.join(response.getErrorMessages(), "\n"));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        stopProgress();
                        Toast.makeText(Main.this, R.string.qr_payment_error_occurred, Toast.LENGTH_SHORT).show();
                        Log.logTagged("QR Payment error", message);
                    }
                });
    }

    @Override
    public void showRegistration() {
        if (StoreConfig.getComponent().hasCountryCode() && !User.isLogged(this)) {
            showTopFragment(new ContentWebFragment(), "USER_REGISTRATION");
        }
    }

    /**
     * The drawer stays locked closed while loading and unlocks in unlockDrawer.
     */
    @Override
    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    /**
     * Shows the empty HomeFragment with a back-stack entry and a navigation update, passes the
     * callback through, and selects HOME in the drawer.
     */
    private void showHome(Runnable callback) {
        showFragmentWithCallback(HomeFragment.createEmptyFragment(), "HOME", true, callback);
        navigationView.selectItem("HOME");
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it; a missing input service is
            // skipped.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void openOrder(String orderId) {
        showTopFragment(OrderPageFragment.newInstance(orderId), "ORDER");
    }

    @Override
    public void showCancelOrderPage() {
        showFragmentOptionalBack(HomeWebFragment.newInstance(), "CANCEL_ORDERS", false);
    }

    @Override
    public void showVtexSignIn() {
        showTopFragment(VtexSignInFragment.newInstance(), "VTEX_SIGN_IN");
    }

    @Override
    public void onSignInButtonShown() {
    }


    @Override
    public void closeMinicart() {
        // toggleMinicart(true) is the close call used wherever a visible minicart must be hidden.
        if (miniCartLayout.getVisibility() == View.VISIBLE) {
            getMiniCart().toggleMinicart(true);
        }
    }

    // Closes the drawer if it is open
    @Override
    public void closeDrawer() {
        // Only an open drawer is closed, so calling this while it is closed has no effect.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onNavigateSignOut() {
        signOut();
    }

    /**
     * nextActivity must be a Fragment class with a public no-argument constructor. Any failure,
     * including a class that is not a Fragment, is swallowed and nothing is shown. destinationUrl
     * becomes the fragment tag. A visible minicart first gets openMinicart, the same call
     * onBackPressed uses to close it.
     */
    @Override
    public void onNavigateTo(String destinationUrl, Class<?> nextActivity) {
        hideProgress();
        if (nextActivity != null) {
            try {
                Fragment fragment = (Fragment) nextActivity.newInstance();
                if (miniCartLayout.getVisibility() == View.VISIBLE) {
                    getMiniCart().openMinicart();
                }
                showFragmentOptionalBack(fragment, destinationUrl, false);
            } catch (Exception ignored) {
                //Do nothing
            }
        }
    }

    /**
     * For a guest, intentId becomes the pending action that handlePendingAction checks after
     * sign-in.
     */
    @Override
    public void addSkuToShoppingList(Sku sku, String intentId) {
        if (User.isLogged(Main.this)) {
            UserListsActivity.startForProduct(this, sku);
        } else {
            requestSignIn(intentId);
        }
    }

    /**
     * Hides progress and closes the minicart when a fragment starts. HOME keeps the current
     * toolbar state, while any other tag shows the back arrow. The drawer item that matches the
     * tag is selected in both cases.
     */
    @Override
    public void onFragmentStarted(String fragmentTag) {
        Log.logMain("Fragment Started: " + fragmentTag);
        hideProgress();
        getMiniCart().toggleMinicart(true);
        if ("HOME".equals(fragmentTag)) {
            navigationView.selectItem(fragmentTag);
        } else {
            toolbar.showBackArrow();
        }
        navigationView.selectItem(fragmentTag);
    }

    // Hides back arrow
    @Override
    public void refreshTotalsAndHideBackArrow() {
        this.getMiniCart().refreshTotals();
        toolbar.hideBackArrow();
    }


    @Override
    public void showSearchOverlay() {
        searchOverlay.showOverlay();
    }


    /**
     * The flag is always cleared, but the reset to the start screen with the drawer and app bar
     * restored happens only when isSecure is on, the same flag that enables checkAppAvailability.
     */
    @Override
    public void onAppUnblocked() {
        appBlocked = false;
        if (StoreConfig.getComponent().isSecure()) {
            popAllBackStack();
            showStartScreen();
            unlockDrawer();
            showAppBar();
        }
    }

    /**
     * Checkout opens only when no update was found and the availability check passes. With an
     * update found, the dialog from handleUpdateCheck is all the user sees.
     */
    private void checkoutIfAvailable(Boolean hasUpdate) {
        if (!hasUpdate) {
            checkAppAvailability(() -> openCheckout());
        }
    }

    /**
     * The result returns under CHECKOUT and is handled by handleIntentExtras.
     */
    private void openCheckout() {
        appEventLogger.onCheckout();
        Intent intent = new Intent(Main.this, Checkout.class);
        startActivityForResult(intent, Request.CHECKOUT);
    }

    @Override
    public void showCategory(Category category, Integer group) {
        // A null category opens the all-categories search.
        showCategoryPage(category, group, null, category != null ? SearchFragment.SearchType.CATEGORY : SearchFragment.SearchType.ALL_CATEGORIES);
    }

    /**
     * A group id always wins and opens the group page. Next, a category with children opens the
     * categories page, but only in multi-currency mode and without a query. Everything else opens
     * a search. For example, a category with 3 children and a blank query opens
     * CategoriesFragment, while the same category with the query shoes opens a search.
     */
    @Override
    public void showCategoryPage(Category category, Integer group, String query, SearchFragment.SearchType queryType) {
        // The all-categories title is used only when there is no category.
        String title = category == null ? getResources().getString(R.string.allCategories) : null;

        if (group != null) {
            showCategoryById(group);
        } else if (category != null && category.getChildrenSize() > 0 && StoreConfig.getComponent().isMultiCurrency() && AppUtils.isBlank(query)) {
            showCategory(category);
        } else {
            showSearch(queryType, new SearchQueryParams(query), title, category);
        }
    }

    /**
     * Does nothing unless the wishlist flag is on. The banner link opens only as goHome's
     * callback, so it runs only when goHome decides to show home and the availability check
     * passes.
     */
    @Override
    public void goHomeAndOpenBanner(Banner banners) {
        if (!StoreConfig.getComponent().isWishlistEnabled()) return;

        unlockDrawer();
        showAppBar();

        goHome(() -> openBannerLink(banners));
    }

    @Override
    public void stopProgress() {
        hideProgress();
    }

    @Override
    public void onAutoCompleteClicked(String categoryName, String fullText) {
        searchCategory(-1, categoryName, fullText);
    }

    @Override
    public void openProductById(String productId) {
        showProduct("pi", productId);
    }

    /**
     * Without a callback, it refreshes the totals, hides the back arrow and refreshes the Cart
     * singleton. With one, it only refreshes the minicart's cart data and hands the callback to
     * it.
     */
    @Override
    public void refreshCartThen(Runnable callback) {
        if (callback == null) {
            refreshTotalsAndHideBackArrow();
            refreshCart();
        } else {
            runWithMiniCart(callback);
        }
    }

    /**
     * Routed through onBackPressed, so the usual overlay, drawer and back-stack order applies.
     */
    @Override
    public void onSelectorClosed() {
        onBackPressed();
    }

    /**
     * Pops the sign-in fragment. LoginMethod.VTEX pops a second entry, matching the
     * VtexSignInFragment that showVtexSignIn pushes on top of sign-in.
     */
    @Override
    public void onSignedIn(AnalyticsListener.LoginMethod loginMethod) {
        getFragmentManager().popBackStackImmediate();
        appEventLogger.onLogin(loginMethod);
        if (loginMethod == AnalyticsListener.LoginMethod.VTEX) {
            getFragmentManager().popBackStackImmediate();
        }
        if (StoreConfig.getComponent().isOrderLocked()) {
            unlockDrawer();
            showAppBar();
        }
        // ensureSession may apply the session's store before the pending action resumes. If the
        // session check fails, the user is signed out again, the action does not run and
        // pendingAction keeps its value.
        ensureSession(() -> handlePendingAction());
        BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
        if (fragment != null) fragment.onUserStateChanged();
        User loggedUser = User.getInstance(this);

        // The registration reply is only logged; a failure is ignored.
        VtexApi.registerDevice(this, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.logMain(response.body().string());
            }
        });
        // The signed-in email is shown in the drawer and set as the push-notification tag.
        navigationView.setUserEmail(loggedUser.getEmail());
        PushNotifications.setEmailTag(loggedUser.getEmail());
    }

    @Override
    public void onScannerClicked(boolean contact) {
        // contact is passed as launchScanner's QR flag, so true starts the payment QR flow.
        this.launchScanner(contact);
    }

    @Override
    public void onLogoClicked() {
        showStartScreen();
    }

    @Override
    public void onSearchClicked() {
        // Ignored while the app is blocked, like the drawer and the minicart.
        if (!appBlocked) {
            showSearchOverlay();
        }
    }


    @Override
    public void onLoginClicked() {
        // The current fragment's tag becomes the pending action for after sign-in.
        this.requestSignIn(currentFragment.getTag());
    }

    @Override
    public void onChangeStoreClicked() {
        showSalesChannels();
    }

    @Override
    public void onLocationPermissionDenied() {
        // Falls back to the start screen only when the back stack is empty, so a denial over an
        // existing screen leaves it in place.
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            showStartScreen();
        }
    }


    /**
     * Also called from onCreate with the launch intent. Deep links win. Next comes a
     * NotificationMessage extra holding JSON with a numeric type: 1 opens the product with the
     * given id, and 2 opens a search on query. Other types return without action, and parse errors
     * fall through to super.
     */
    @Override
    public void onNewIntent(Intent data) {
        if (handleDeepLink(data)) return;

        Bundle extras = data.getExtras();

        if (extras != null && extras.containsKey("NotificationMessage")) {
            final String bundle = extras.getString("NotificationMessage");
            if (bundle != null) {
                try {
                    JSONObject notificationMessage = new JSONObject(bundle);
                    int type = notificationMessage.getInt("type");
                    if (type == 1) {
                        CatalogState.getInstance().setFlag(true);
                        String id = notificationMessage.getString("id");
                        showProduct("pi", id);
                    } else if (type == 2) {
                        String title = notificationMessage.optString("title", null);
                        String facet = notificationMessage.getString("query");
                        // A title such as Summer gives a COLLECTION search titled Summer; a
                        // missing or blank title gives a CATEGORY search.
                        showSearch(AppUtils.isBlank(title) ? SearchFragment.SearchType.CATEGORY : SearchFragment.SearchType.COLLECTION, new SearchQueryParams(facet), title, null);
                    }
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        super.onNewIntent(data);
    }

    /**
     * Handles deeplinks that are received via Intent.
     *
     * @return True if the deeplink was handled. False otherwise.
     */
    private boolean handleDeepLink(Intent data) {
        final CustomDeepLink deepLink = DeepLinkRouter.getDeepLinkFromIntent(data);

        if (deepLink == null) {
            return false;
        }

        String requestUrl = deepLink.getUrl();
        Uri requestUri = requestUrl != null ? Uri.parse(requestUrl) : null;

        // Campaign parameters go to analytics only when the link has a non-blank utm_campaign and
        // a tracker exists; the routing below happens either way.
        if (requestUri != null && !AppUtils.isBlank(requestUri.getQueryParameter("utm_campaign"))) {
            if (tracker != null) {
                Log.logMain("Tracking in Analytics: " + requestUrl);
                tracker.send(new HitBuilders.ScreenViewBuilder()
                        .setCampaignParamsFromUrl(requestUrl)
                        .build());
            }
        }

        switch (deepLink.getType()) {
            case PRODUCT_LINK:
                showProduct("pl", deepLink.getProductLink());
                break;
            case SEARCH:
                showSearch(SearchFragment.SearchType.QUERY, new SearchQueryParams(deepLink.getSearchParameters()), null, null);
                break;
            case COLLECTION:
                showQueryPage(new SearchQueryParams(VtexApi.buildClusterPath(deepLink.getCollectionId())), deepLink.getCollectionName(), SearchFragment.SearchType.COLLECTION);
                break;
            case CATEGORY:
                // The category list loads asynchronously, so this returns true before the category
                // is found; a missing id shows a toast later.
                Category.getCategories(this, new ArgRunner() {
                    @Override
                    public void run(Object first, Object second) {
                    }

                    @Override
                    public void run(Object arg) {
                        Category category = Category.getCategoryById((ArrayList<Category>) arg, deepLink.getCategoryId());

                        if (category == null) {
                            runOnUiThread(() -> Toast.makeText(Main.this, R.string.deep_link_category_not_found, Toast.LENGTH_SHORT).show());
                        } else {
                            // The category's group is passed on, so a category that has a group
                            // opens the group page in showCategoryPage.
                            runOnUiThread(() -> openCategory(category));
                        }
                    }

                    private void openCategory(Category category) {
                        showCategory(category, category.getGroup());
                    }
                });
                break;
            default:
                // Not handled, do nothing.
                return false;
        }

        return true;
    }

    /**
     * Dispatches by request code in a fixed order. Codes that match no Request branch are offered
     * to the ZXing integrator, and only results that are not scans reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Request.ADD_ORDERS) {
            //Return from Cart Sync Activity
            if (resultCode != RESULT_OK) {
                return;
            }
            // After a successful sync the minicart call comes first, then CartSyncFragment is
            // shown under the CART_SYNC tag that onBackPressed and onMinicartClicked look for.
            getMiniCart().openMinicart();
            showTopFragment(CartSyncFragment.newInstance(), Request.CART_SYNC);
            return;
        } else if (requestCode == Request.CHECKOUT) {
            //Return from Checkout Activity
            handleIntentExtras(data);
            return;
        } else if (requestCode == Request.VTEX_LOGIN || requestCode == Request.SIGN_IN_RESULT) {
            //Forwards activity result to Fragment
            SignInFragment signInFragment = (SignInFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
            signInFragment.onActivityResult(requestCode, resultCode, data);
            return;
        } else if (requestCode == Request.FRAGMENT_RESULT) {
            //Forwards activity result to Fragment
            ReloadableFragment fragment = (ReloadableFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
            // The content fragment must be a ReloadableFragment or absent; any other type fails
            // the cast above.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            return;
        } else if (requestCode == Request.SHOPPING_LIST || requestCode == Request.PRODUCT_SHOPPING_LISTS) {
            // A successful shopping-list result shows the confirmation after 300 ms. Other
            // results, cancel included, go through handleSignInResult.
            if (resultCode == RESULT_OK && shoppingCartelMessage != null && data != null) {
                new Handler().postDelayed(() -> onShoppingListsAdded(data), 300);
                return;
            }

            handleSignInResult(resultCode, data);
            return;
        }

        //QR Code / Bar Code Scanner
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            // A visible minicart is closed before the scan is handled.
            if (miniCartLayout != null && miniCartLayout.getVisibility() == View.VISIBLE) {
                getMiniCart().toggleMinicart(true);
            }

            // A cancelled scan has null contents and does nothing more.
            if (scanResult.getContents() != null) {
                // A QR code goes to payment only with checkout on; every other format, and a QR
                // code with checkout off, is opened as a product reference with type pe.
                if ("QR_CODE".equalsIgnoreCase(scanResult.getFormatName()) && StoreConfig.getComponent().isCheckoutEnabled()) {
                    handleQrPayment(scanResult.getContents());
                } else { //Is Bar Code
                    showProduct("pe", scanResult.getContents());
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs after checkout returns, and refreshes the minicart whatever the result. Extras may ask
     * to clear the cart (also closing the minicart and the back stack) and to prompt for a rating
     * after an order. They may also name one follow-up screen under fragment; an unknown or
     * missing value opens nothing.
     */
    private void handleIntentExtras(Intent data) {
        getMiniCart().refreshTotals();
        getMiniCart().loadCart();

        if (data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();

            if (bundle.getBoolean("clear", false)) {
                getMiniCart().clearCart();
                getMiniCart().toggleMinicart(true);
                popAllBackStack();
            }

            if (bundle.getBoolean("orderPlaced", false) && AppRating.shouldPromptRating(this)) {
                new RatingDialog(this, this).show();
            }

            switch (bundle.getString("fragment", "")) {
                case "ORDERS":
                    showTopFragment(OrdersFragment.newInstance(), "ORDERS");
                    break;
                case "HOME":
                    showStartScreen();
                    break;
                case "PRODUCT":
                    String productLink = bundle.getString("productLink", null);
                    if (productLink != null) showProduct("pl", productLink);
                    break;
                case "SIGN_IN":
                    // SIGN_IN signs out through performSignOut with callLogin true.
                    signOut();
                    break;
            }

        }
    }


    /**
     * Continues the action that was pending before the user signed in.
     */
    private void handlePendingAction() {

        // With no pending action the start screen shows, and the scan action reopens the QR
        // scanner. Any other value is only cleared.
        if (pendingAction == null) {
            showStartScreen();
        } else if (Request.ACTION_SCAN.equalsIgnoreCase(pendingAction)) {
            launchScanner(true);
        }
        pendingAction = null;
    }

    /**
     * Returns false when Google Play services are unavailable: it shows the resolution dialog when
     * the user can fix the problem, and otherwise only logs.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        Request.GOOGLE_PLAY_SERVICES).show();
            } else {
                Log.logMain("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.logMain("onSaveInstanceState");
        // The application config saved here is restored both in onCreate and in
        // onRestoreInstanceState.
        CustomApplication.getInstance().saveConfig(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super.onCreate, so fragments recreated by the superclass already
            // find the config.
            CustomApplication.getInstance().restoreConfig(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView for the inflated views to use it.
        if (StoreConfig.getComponent().isExpressEnabled())
            getTheme().applyStyle(StoreConfig.getComponent().isExpressPreferred() ? R.style.AppTheme_ExpressMode : R.style.AppTheme_NoActionBar, true);
        setContentView(R.layout.activity_main);
        CustomApplication application = (CustomApplication) getApplication();
        tracker = application.getTracker();
        appEventLogger = application.getClient();
        User.destroyInstance();
        toolbar = findViewById(R.id.customToolbar);
        toolbar.setToolbarListener(this);
        // initViews may already route to the start screen; onNewIntent then handles the launch
        // intent's deep link or notification.
        initViews(savedInstanceState);
        onNewIntent(getIntent());

        setupExtras();

        // Set up drawer layout for navigation drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        appBarLayout = findViewById(R.id.app_bar_layout);
        ((ViewGroup) findViewById(R.id.app_bar_layout)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        //Bind app_bar_layout controls to scroll
        scrollController = new ViewClickListener(toolbar);

        PushNotifications.syncEmailTag();
        loadAdvertisements();
        requestNotifications();
    }

    /**
     * Routing happens only on a fresh start; after a restore the fragment manager's own fragments
     * are kept. The drawer email, the guest-only selector and the minicart view are set up in both
     * cases.
     */
    private void initViews(Bundle savedInstanceState) {

        setupNavigation();

        progressLayout = findViewById(R.id.progress);
        miniCartLayout = findViewById(R.id.minicart);
        searchOverlay = findViewById(R.id.search_overlay);
        searchOverlay.setSearchBarListener(this);
        shoppingCartelMessage = findViewById(R.id.shopping_cartel);
        favoriteCartelMessage = findViewById(R.id.favorite_cartel);


        // salesChannelOverlay stays null outside guest mode; onBackPressed checks for null before
        // reading it.
        if (StoreConfig.getComponent().isGuest()) {
            salesChannelOverlay = findViewById(R.id.salesChannelOverlay);
        }

        this.onlyChannelOverlay = findViewById(R.id.onlyChannelOverlay);

        if (savedInstanceState == null) {
            // Before the tutorial is shown, the store list is fetched first, and success and
            // failure both route to the start screen afterwards.
            if (!StoreConfig.getComponent().isTutorialShown()) {
                Store.getStores(this, new ErrorArgRunner() {
                    @Override
                    public void error(Object error) {
                        // Start blank if fails on connection
                        routeToStartScreen();
                    }

                    @Override
                    public void run(Object args) {
                        // Start after getting stores
                        routeToStartScreen();
                    }

                    @Override
                    public void run(Object args, Object reference) {
                    }

                });
            } else {
                routeToStartScreen();
            }
        }
        if (User.isLogged(this)) {
            User loggedUser = User.getInstance(this);
            navigationView.setUserEmail(loggedUser.getEmail());
        } else {
            navigationView.clearUserEmail();
        }

        findViewById(R.id.salesChannelSelector).setVisibility(StoreConfig.getComponent().isGuest() ? View.VISIBLE : View.GONE);

        getMiniCart().findMinicartView();
    }

    private void setupNavigation() {
        View hamburgerMenu = findViewById(R.id.hamburgerIcon);
        hamburgerMenu.setOnClickListener(view -> toggleDrawer(view));
        navigationView = findViewById(R.id.customNavigationView);
    }

    private void toggleDrawer(View view) {
        // The drawer cannot be toggled while the app is blocked.
        if (!appBlocked) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    private void setupExtras() {
    }

    /**
     * Applies the store, drops the server session and refreshes the cart. Before the tutorial is
     * shown the selector was pushed as a fragment, so goBack leaves it. Custom categories are
     * cleared only for stores with their own categories URL. In sticky-header mode, a selector
     * that is the only back-stack entry is replaced by the start screen; otherwise, once the
     * tutorial is shown, the current fragment resets.
     */
    @Override
    public void onStoreSelected(Store store) {
        applyStore(store);
        VtexSessionService.getInstance(this).clearSession();
        if (!StoreConfig.getComponent().isTutorialShown()) {
            goBack();
        }
        if (store != null && !AppUtils.isBlank(store.getCategoriesUrl())) {
            CustomCategoryCache.getInstance(this).clearCache();
        }

        BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);

        if (StoreConfig.getComponent().isStickyHeader() && fragment instanceof StoreSelectorFragment && this.getFragmentManager().getBackStackEntryCount() == 1) {
            showStartScreen();
        } else {
            if (fragment != null && StoreConfig.getComponent().isTutorialShown()) {
                fragment.resetState();
            }
        }

        refreshCart();
    }

    /**
     * Applies the given store, or the saved one when none is given.
     *
     * @param store The new current store selection.
     */
    private void applyStore(Store store) {
        // Only guest mode has a selectable store.
        if (!StoreConfig.getComponent().isGuest()) return;
        // Records whether the caller passed a store; only then is it saved, so reapplying the
        // restored store in onResume does not write it again.
        boolean selected = store != null;

        store = store != null ? store : Store.restore(this);

        if (store == null) {
            return;
        }

        Cart.getInstance().setStore(store);
        this.toolbar.setStore(store);
        this.navigationView.setStoreName(store.getName());

        OnlyChannelFragment fragment = (OnlyChannelFragment) this.getFragmentManager().findFragmentById(R.id.onlyChannelFragment);
        // Precondition: the layout holds an OnlyChannelFragment in onlyChannelFragment.
        fragment.setStoreName(store.name);

        if (StoreConfig.getComponent().isTutorialShown()) {
            closeOverlay(salesChannelOverlay);
        }
        if (selected) {
            Store.save(store, this);
        }
        // If express mode is preferred but this store's express service is closed, express is
        // switched off and resetStore recreates the activity.
        if (StoreConfig.getComponent().isExpressPreferred() && !store.isExpressStoreOpen()) {
            StoreConfig.getComponent().toggleExpress();
            resetStore();
        }
    }

    /**
     * When isSecure is off, no request is made and the callback runs at once. Otherwise the status
     * is fetched. A blocked status shows AppBlockedFragment and skips the callback, and any other
     * status runs the callback on the UI thread. Unauthorized and error replies run nothing.
     */
    private void checkAppAvailability(Runnable callback) {
        if (!StoreConfig.getComponent().isSecure()) {
            if (callback != null) callback.run();
            return;
        }

        AppAvailabilityService.getInstance(this).fetchDefaultStatus(new ResponseCallback<AppAvailabilityStatus>() {
            @Override
            public void onResponse(AppAvailabilityStatus status) {
                runOnUiThread(() -> handleStatus(status, callback));
            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onError(String message) {

            }

            private void handleStatus(AppAvailabilityStatus status, Runnable callback) {
                if (status.isBlocked()) {
                    showAppBlocked(status);
                } else if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    private void runWithMiniCart(Runnable callback) {
        // Posts to the UI thread because the cart callbacks that call this may arrive elsewhere.
        runOnUiThread(() -> runOnMiniCart(callback));
    }

    public void showProgressOverlay() {
        progressLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Back is handled in priority order: the navigation lock, the guest sales-channel fragment and
     * overlays, the search overlay, the drawer, the minicart, the current fragment's own handler,
     * then the back stack. The first case that applies acts and returns.
     */
    @Override
    public void onBackPressed() {
        if (!canNavigate) {
            return;
        }

        // close sales channel overlay
        if (StoreConfig.getComponent().isGuest()) {
            BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.salesChannelFragment);
            if (fragment != null && fragment.handlesBackPress()) {
                return;
            }

            if (salesChannelOverlay != null && salesChannelOverlay.getVisibility() == View.VISIBLE) {
                closeOverlay(salesChannelOverlay);
                return;
            }

            if (onlyChannelOverlay != null && onlyChannelOverlay.getVisibility() == View.VISIBLE) {
                closeOverlay(onlyChannelOverlay);
                return;
            }
        }

        // close search overlay
        if (searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE) {
            searchOverlay.closeSearch();
            return;
        }

        // close drawer
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // close cart
        if (miniCartLayout.getVisibility() == View.VISIBLE) {
            getMiniCart().openMinicart();
            return;
        }

        // handle fragment back press
        if (this.currentFragment != null && this.currentFragment.handlesBackPress()) {
            return;
        } else {
            // With two or more entries, one is popped and the activity stays. CART_SYNC is popped
            // immediately and the minicart reopened, which returns the user to the cart.
            if (this.getFragmentManager().getBackStackEntryCount() > 1) {
                if (this.currentFragment != null && this.currentFragment.getTag().equals("CART_SYNC")) {
                    this.getFragmentManager().popBackStackImmediate();
                    getMiniCart().openMinicart();
                } else {
                    this.getFragmentManager().popBackStack();
                }

                // Landing on EmptyFragment rechecks web-shop visibility and availability, as
                // goHome does.
                if (this.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof EmptyFragment) {
                    updateWebShopButton();
                    checkAppAvailability(null);
                }

                return;
            } else if (this.getFragmentManager().getBackStackEntryCount() > 0) {
                this.getFragmentManager().popBackStack();
            }

            // close app or go to previous screen
            if (StoreConfig.getComponent().isStickyHeader() && (this.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof StoreSelectorFragment)) {
                showStartScreen();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void registerFragment(BaseFragment fragment) {
        // Fragments register themselves, and this reference drives back handling and the sign-in
        // guard.
        this.currentFragment = fragment;
    }

    private void resumeStartFlow() {
        // validateSession false skips the order-locked branch, so routing after ensureSession
        // cannot loop back into it.
        routeInitialScreen(false);
    }

    @Override
    protected void onResume() {
        // On every resume: the Play services check, the saved store reapplied, the cart restored
        // and a version check with no follow-up.
        super.onResume();
        checkPlayServices();
        applyStore(null);
        restoreCart();
        checkAppVersion(null);

        // Covers non-guest mode, where applyStore returns early. After a toggle inside applyStore,
        // isExpressPreferred is false and this check is skipped.
        Store store = Store.restore(this);
        if (StoreConfig.getComponent().isExpressPreferred() && store != null && !store.isExpressStoreOpen()) {
            StoreConfig.getComponent().toggleExpress();
            resetStore();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationPermissionGranted() {
        // Works only in sticky-header mode. GPS off shows the dialog, and with no location yet the
        // full access flow runs. Otherwise the last known location is fetched and handed to a
        // visible StoreSelectorFragment.
        if (!StoreConfig.getComponent().isStickyHeader()) return;

        if (!isGpsEnabled()) {
            showGpsDialog();
        } else if (lastLocation == null) {
            checkLocationAccess();
        } else {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> onLastLocationReceived(location))
                    .addOnFailureListener(e -> logLocationError(e));
        }
    }

    @Override
    void onLocationRequested() {
        // Progress stays up until onLocationFailed or onLocationReceived stops it.
        startProgress();
    }

    @Override
    void onLocationFailed() {
        // Without a location the start screen shows, but only when nothing is on the back stack.
        stopProgress();
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            showStartScreen();
        }
    }

    @Override
    void onGpsDisabled() {

        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            showStartScreen();
        }
    }

    @Override
    void onGpsEnabled() {
        // Re-enabling GPS restarts the location flow only in sticky-header mode.
        if (StoreConfig.getComponent().isStickyHeader()) {
            checkLocationAccess();
        }

    }

    /**
     * A null location, or one inside the store area, keeps the store and shows the start screen
     * only when the back stack is empty. A location outside the area opens the sales-channel
     * chooser.
     */
    @Override
    void onLocationReceived(Location location) {
        this.lastLocation = location;
        stopProgress();
        if (location == null || Store.isLocationInStoreArea(location)) {
            if (this.getFragmentManager().getBackStackEntryCount() == 0) {
                showStartScreen();
            }
        } else {
            showSalesChannels();
        }
    }

    /**
     * Storing the location means later grants take this short path. A visible
     * StoreSelectorFragment is told that permission arrived.
     */
    private void onLastLocationReceived(Location location) {
        this.lastLocation = location;
        Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragmentContent);
        if (fragment instanceof StoreSelectorFragment) {
            ((StoreSelectorFragment) fragment).onLocationPermissionGranted();
        }
    }

    private static void logLocationError(Exception e) {
        Log.logMain("Location could not be retrieved after permissions were granted!! Reason:\n" + e);
    }

    /**
     * Hides the keyboard for the focused view and moves focus to the clearFocus view, so no input
     * field keeps it.
     */
    @Override // DetachableListener
    public void onDetach() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.clearFocus).requestFocus();
    }

    @Override
    public void openScanner() {
        launchScanner(false);
    }

    /**
     * Launches the barcode scanner app.
     */
    private void launchScanner(boolean isQr) {
        // QR mode needs checkout enabled and a signed-in user. A guest is sent to sign-in with
        // ACTION_SCAN pending, so handlePendingAction reopens the QR scanner afterwards.
        if (isQr && !StoreConfig.getComponent().isCheckoutEnabled()) return;

        if (isQr && !User.isLogged(this)) {
            requestSignIn(Request.ACTION_SCAN);
            return;
        }

        int checkCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // The request code remembers the mode; onRequestPermissionsResult relaunches in QR
            // mode for PAYMENT_URL_SCANNER.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, isQr ? Request.PAYMENT_URL_SCANNER : Request.CAMERA);
        } else {
            appEventLogger.onScanOpen();
            final IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            if (isQr) {
                scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
            } else {
                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
            }
            // ScannerActivity is set as the capture screen only from API 23 on; older versions
            // keep the library's default.
            if (AndroidSdk.isApi23OrLater()) {
                scanIntegrator.setCaptureActivity(ScannerActivity.class);
            }
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt("");
            scanIntegrator.setCameraId(0);
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            // The capture screen receives the QR mode as a boolean extra.
            scanIntegrator.addExtra("PAYMENT_URL_SCAN_MODE", isQr);
            scanIntegrator.initiateScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Request.CAMERA || requestCode == Request.PAYMENT_URL_SCANNER) {
            // An empty grantResults array counts as a denial and shows the rejection toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchScanner(requestCode == Request.PAYMENT_URL_SCANNER);
            } else {
                Toast.makeText(this, getResources().getString(R.string.scannerCameraPermissionReject), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        CustomApplication.getInstance().restoreConfig(state);
    }

    @Override
    public void refreshFragment() {
        refreshCurrentFragment();
    }

    /**
     * Calls onFragmentHidden on the content fragment; an empty slot throws NullPointerException,
     * which is ignored.
     */
    private void refreshCurrentFragment() {
        try {
            BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
            fragment.onFragmentHidden();
        } catch (NullPointerException ignored) {
        }
    }

    private void resetStore() {
        changeStore(null);
    }

    /**
     * Updates the cart's express state, saves the express store (null when called from
     * resetStore), resets the home and collection state, resets the current fragment and refreshes
     * the cart. recreate then rebuilds the activity, so onSaveInstanceState and onCreate run
     * again.
     */
    private void changeStore(Store store) {
        Cart.getInstance().onExpressModeToggled(this);
        Store.saveExpressStore(store, this);
        HomeFragment.resetCollectionState();
        CollectionCache.getInstance(this).refreshIfNeeded();

        BaseFragment baseFragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
        if (baseFragment != null) baseFragment.resetState();

        refreshCart();
        recreate();
    }

    /**
     * Totals are refreshed only when no callback is given, and the callback goes to
     * refreshCartData. Without a minicart fragment nothing happens and the callback never runs.
     */
    private void runOnMiniCart(final Runnable callback) {
        MinicartFragment minicart = getMiniCart();
        if (minicart != null) {
            if (callback == null) {
                minicart.refreshTotals();
            }
            minicart.refreshCartData(callback);
        }
    }

    /**
     * Order: web-shop visibility refresh, then the version check. Only when no update is found
     * does the availability check run, and Checkout opens only if the app is not blocked.
     */
    @Override
    public void startCheckout() {
        updateWebShopButton();
        checkAppVersion(hasUpdate -> checkoutIfAvailable(hasUpdate));
    }

    @Override
    public void requestSignIn(final String intentId) {
        // block action while sign in is already in progress
        if (this.currentFragment != null && Request.SIGN_IN.equals(this.currentFragment.getTag())) {
            return;
        }

        // A null intentId keeps any earlier pendingAction instead of clearing it.
        if (intentId != null) {
            pendingAction = intentId;
        }
        this.showTopFragment(SignInFragment.newInstance(false), Request.SIGN_IN);
    }

    @Override
    public void onCategorySuggestionClicked(int index, String fullText) {
        // categoryName is null, so searchCategory looks the category up by index.
        searchCategory(index, null, fullText);
    }

    /**
     * The common way to show a screen: back-stack entry plus navigation update.
     */
    private void showTopFragment(Fragment fragment, String tag) {
        showFragmentOptionalBack(fragment, tag, true);
    }

    @Override
    public void handleUnauthorized() {
        signOutIfSessionExpired();
    }

    // Signs the user out when the session token has expired
    @Override
    public void signOutIfSessionExpired() {
        if (!StoreConfig.getComponent().isNotifyEnabled()) return;
        // Posted, since a 401 can arrive while a fragment transaction is executing or off the UI thread.
        new Handler(Looper.getMainLooper()).post(this::signOutExpiredSession);
    }

    /**
     * Acts only when a user is signed in and the token has expired, so repeated 401s after
     * sign-out do nothing. The whole back stack is popped and the user signed out without
     * performSignOut's own navigation. The start screen and sign-in are then shown explicitly.
     */
    private void signOutExpiredSession() {
        if (User.isLogged(this) && User.getInstance(this).isSignInTokenExpired()) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            performSignOutAsync(false);
            HomeFragment.resetCollectionState();
            Toast.makeText(this, R.string.user_session_expired, Toast.LENGTH_SHORT).show();
            showStartScreen();
            requestSignIn(null);
        }
    }

    @Override
    public void dialPhone(String contents) {
        IntentUtils.dialPhone(this, contents);
    }

    @Override
    public void openWhatsApp(String message) {
        Intent intent = IntentUtils.buildWhatsAppIntent(getPackageManager(), "+10000000000", null);
        startActivity(intent);
    }

    @Override
    public void startProgress() {
        showProgressOverlay();
    }

    /**
     * With the wishlist flag on, leaving PromotionBannerFragment first schedules the start screen,
     * and the pop runs after that. Exceptions, such as popping after state was saved, are ignored.
     */
    @Override
    public void goBack() {
        try {
            if (StoreConfig.getComponent().isWishlistEnabled() &&
                    this.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof PromotionBannerFragment) {
                showStartScreen();
            }
            this.getFragmentManager().popBackStack();

        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only presses that start while some view has focus are forwarded to the toolbar; the
        // event always continues to normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
            toolbar.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void hideAppBar() {
        Animation animation = AppUtils.createAnimation(10, appBarLayout, 300);
        appBarLayout.startAnimation(animation);
    }

    @Override
    public void showAppBar() {
        Animation animation = AppUtils.createAnimation(9, appBarLayout, 300);
        appBarLayout.startAnimation(animation);
    }

    /**
     * Pops every entry synchronously, so callers can schedule a new first screen right after.
     */
    private void popAllBackStack() {
        FragmentManager fm = this.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * After the tutorial, the chooser is the overlay, reset before it shows; before the tutorial,
     * it is a StoreSelectorFragment on the back stack. The drawer closes in both cases.
     */
    private void showSalesChannels() {
        if (StoreConfig.getComponent().isTutorialShown()) {
            BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.salesChannelFragment);
            if (fragment != null) fragment.resetState();
            AppUtils.showView(salesChannelOverlay);
        } else {
            showTopFragment(new StoreSelectorFragment(), "SALES_CHANNEL");
        }
        closeDrawer();
    }


    @Override
    public void onStarsChosen(int index) {
        // Ignored unless isRetryEnabled is on and the app is not yet rated. Fewer than 4 stars
        // asks for a comment, and 4 or more offers store rating: 3 opens RatingCommentDialog and 5
        // opens StoreRatingDialog.
        if (!StoreConfig.getComponent().isRetryEnabled() || AppRating.isRated(this)) return;

        if (index < 4) {
            new RatingCommentDialog(this, this, index).show();
        } else {
            new StoreRatingDialog(this, this, index).show();
        }
    }

    @Override
    public void onRatedWithComment(int index, String name) {
        if (!StoreConfig.getComponent().isRetryEnabled() || AppRating.isRated(this)) return;

        appEventLogger.onAppRated(index, name);
        // Marking the app rated makes every later rating callback return early.
        AppRating.markRated(this);

        new ConfirmationDialog(this).show();
    }

    @Override
    public void onRatedWithStore(int index, boolean fromStore) {
        if (!StoreConfig.getComponent().isRetryEnabled() || AppRating.isRated(this)) return;

        appEventLogger.onAppRatedWithStore(index, fromStore);
        AppRating.markRated(this);

        new ConfirmationDialog(this).show();

        if (fromStore) {
            // The store page opens only when the user chose to rate there.
            IntentUtils.openAppInStore(this);
        }
    }

    @Override
    public void hideSearchIcon() {
        this.toolbar.hideSearchIcon();
    }

    @Override
    public void restoreSearchIcon() {
        this.toolbar.showSearchIcon();
    }

    /**
     * Shows the added or removed banner and resets the favourites screen if it is in the fragment
     * manager.
     */
    @Override
    public void onFavoriteToggled(boolean added) {
        favoriteCartelMessage.setText(added);
        favoriteCartelMessage.show();
        FavouritesFragment favouritesFragment = (FavouritesFragment) this.getFragmentManager().findFragmentByTag("FAVOURITES");
        if (favouritesFragment != null)
            favouritesFragment.resetState();
    }

    @Override
    public void reloadAdvertisements() {
        if (!StringUtils.isEmpty("")) {
            AdvertisementService.getInstance(this).clearCache();
            loadAdvertisements();
        }
    }

    /**
     * With the check off, the callback gets false at once. Otherwise AppUpdateUtils decides, and
     * handleUpdateCheck shows the dialog and forwards the result.
     */
    private void checkAppVersion(final ValueRunner<Boolean> callback) {
        boolean versionCheckEnabled = StoreConfig.getComponent().isAppVersionCheckEnabled();
        Log.logTagged("AppUpdateUtils", "App version validation is enabled: " + versionCheckEnabled);
        if (versionCheckEnabled) {
            AppUpdateUtils.checkForUpdate(this, hasUpdate -> handleUpdateCheck(callback, hasUpdate));
        } else {
            if (callback != null) callback.run(false);
        }
    }

    /**
     * The callback runs right after the dialog is shown, not after the user answers;
     * checkoutIfAvailable skips checkout when it receives true.
     */
    private void handleUpdateCheck(ValueRunner<Boolean> callback, Boolean hasUpdate) {
        if (hasUpdate) {
            UpdateDialog updateDialog = new UpdateDialog(this);
            // A touch outside cannot dismiss the dialog. Accept keeps the app running, while
            // cancel finishes the activity.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setAcceptButton(R.string.update_accept, view -> onUpdateAccept(updateDialog, view));
            updateDialog.setCancelListener(view -> onUpdateDismiss(updateDialog, view));
            updateDialog.show();
        }

        if (callback != null) {
            callback.run(hasUpdate);
        }
    }

    private void onUpdateAccept(UpdateDialog dialog, View view) {
        // Opens the store page unless store links are disabled; the dialog closes either way.
        if (!StoreConfig.getComponent().isStoreLinkDisabled()) {
            IntentUtils.openAppInStore(this);
        }
        dialog.dismiss();
    }

    private void onUpdateDismiss(UpdateDialog dialog, View view) {
        dialog.dismiss();
        finish();
    }


    private void showFragmentWithCallback(final Fragment fragment, final String tag, final boolean addNav, Runnable callback) {
        scheduleFragment(fragment, tag, addNav, true, callback);
    }

    private void allowNavigation() {
        canNavigate = true;
    }

    /**
     * Any content other than EmptyFragment, including an empty slot, leads to home. An
     * EmptyFragment leads to home only when the back stack is empty, after closing a visible
     * minicart; for example, EmptyFragment with 2 entries only runs the availability check. Home
     * is shown only once checkAppAvailability passes.
     */
    private void goHome(final Runnable callback) {
        Fragment fragmentById = this.getFragmentManager().findFragmentById(R.id.fragmentContent);
        boolean home = fragmentById instanceof EmptyFragment;
        boolean stickyModeHome = !home;
        if (fragmentById instanceof EmptyFragment) {
            // Hide if minicart is open
            if (miniCartLayout.getVisibility() == View.VISIBLE) {
                getMiniCart().toggleMinicart(true);
            }
            stickyModeHome = this.getFragmentManager().getBackStackEntryCount() <= 0; // No fragment in stack;
        }

        Runnable statusCallback = stickyModeHome ? () -> showHomeOnUi(callback) : null;
        checkAppAvailability(statusCallback);

        // Web-shop visibility and advertisements refresh whether or not home is shown.
        updateWebShopButton();

        loadAdvertisements();
    }

    private void showHomeOnUi(Runnable callback) {
        runOnUiThread(() -> showHome(callback));
    }

    /**
     * Makes the web shop tab visible only if the corresponding service
     * determines that it should be displayed.
     */
    private void updateWebShopButton() {
        // Runs only when hasSearchQuery is on; otherwise the WEB_SHOP item keeps its current
        // visibility. Unauthorized and error replies hide it.
        if (StoreConfig.getComponent().hasSearchQuery()) {
            WebShopButtonVisibilityService.getInstance(this)
                    .fetchButtonVisibility(new ResponseCallback<WebShopButtonVisibility>() {
                        @Override
                        public void onResponse(WebShopButtonVisibility data) {
                            // Run in UI Thread
                            postVisibility(data.isVisible);
                        }

                        @Override
                        public void onUnauthorized() {
                            // Run in UI Thread
                            postVisibility(false);
                        }

                        @Override
                        public void onError(String message) {
                            // Run in UI Thread
                            postVisibility(false);
                        }

                        private void postVisibility(boolean visible) {
                            runOnUiThread(() -> applyVisibility(visible));
                        }

                        private void applyVisibility(boolean visible) {
                            if (visible) {
                                navigationView.showItem("WEB_SHOP");
                            } else {
                                navigationView.hideItem("WEB_SHOP");
                            }
                        }
                    });
        }
    }

    /**
     * Shows the Advertisements in the header if any
     */
    private void loadAdvertisements() {
        if (StringUtils.isEmpty("")) return;
        AdvertisementService.getInstance(this).fetchAdvertisements(new ResponseCallback<List<Advertisement>>() {
            @Override
            public void onResponse(List<Advertisement> advertisements) {
                runOnUiThread(() -> applyAdvertisements(advertisements));
            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onError(String message) {
                Log.logTagged("Advertisements-Header", "Error retrieving advertisements: " + message);
            }


            private void applyAdvertisements(final List<Advertisement> data) {
                toolbar.setAdvertisements(data, Main.this);
            }
        });
    }

    private void routeToStartScreen() {
        // validateSession true lets order-locked mode demand a valid session before the first
        // screen.
        routeInitialScreen(true);
    }

    /**
     * Picks the first screen from configuration. Order-locked mode requires a signed-in user with
     * a valid session. With the wishlist flag on, a pb extra shows that banner. Sticky-header mode
     * checks location unless the ulv extra is true. Otherwise the start screen shows.
     */
    private void routeInitialScreen(boolean validateSession) {
        String serializedBannerJson = getIntent().getStringExtra("pb");
        boolean redirectLoginUrl = getIntent().getBooleanExtra(Request.ULV, false);
        if (StoreConfig.getComponent().isOrderLocked() && validateSession) {
            if (User.isLogged(this)) {
                ensureSession(Main.this::resumeStartFlow);
            } else {
                Main.this.requestSignIn(null);
            }
        } else if (StoreConfig.getComponent().isWishlistEnabled() && !StringUtils.isEmpty(serializedBannerJson)) {
            // The banner is scheduled without a back-stack entry and without a navigation update.
            scheduleFragment(PromotionBannerFragment.newInstance(new Gson().fromJson(serializedBannerJson, Banner.class)), "PROMOTION_BANNER", false, false, null);
        } else if (StoreConfig.getComponent().isStickyHeader() && !redirectLoginUrl) {
            checkLocationAccess();
        } else {
            showStartScreen();
        }
    }

    /**
     * With isRememberSession on, the runnable runs at once. Otherwise progress shows until the
     * session reply arrives. A user without valid registration, a sales channel that matches no
     * store, an unauthorized reply or an error all show a toast and sign out without sign-in
     * navigation, and the runnable is dropped. Only a known store is applied before the runnable
     * runs.
     */
    private void ensureSession(Runnable runnable) {
        if (StoreConfig.getComponent().isRememberSession()) {
            // No need to check for session and store
            runnable.run();
            return;
        }
        startProgress();
        VtexSessionService.getInstance(this).getSession(new ResponseCallback<Session>() {
            @Override
            public void onResponse(Session session) {
                Store store = Store.findStoreBySalesChannel(session.getSalesChannel());
                if (!session.hasValidUser()) {
                    String str = getString(R.string.user_session_missing_registration);
                    Spannable spannable = new SpannableString(str);
                    // The missing-registration message is centred with an alignment span and shown
                    // longer than the other messages.
                    spannable.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            str.length() - 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    postToast(spannable, Toast.LENGTH_LONG);
                } else if (store == null) {
                    postMessage(getString(R.string.store_from_user_session_not_found));
                } else {
                    runOnUiThread(() -> applyStoreAndRun(store, runnable));
                }
            }

            @Override
            public void onUnauthorized() {
                postMessage(getString(R.string.user_session_expired));
            }

            @Override
            public void onError(String message) {
                postMessage(message);
            }

            private void postMessage(String message) {
                postToast(new SpannableString(message), Toast.LENGTH_SHORT);
            }

            private void postToast(Spannable message, int duration) {
                runOnUiThread(() -> showToastAndReset(message, duration));
            }

            private void showToastAndReset(Spannable message, int duration) {
                stopProgress();
                Toast.makeText(Main.this, message, duration).show();
                performSignOutAsync(false);
            }

            private void applyStoreAndRun(Store store, Runnable runnable) {
                stopProgress();
                applyStore(store);
                runnable.run();
            }
        });
    }

    @Override
    public void signOut() {
        performSignOutAsync(true);
    }

    /**
     * The sign-out work is posted to the UI thread, while the push email tag is cleared on the
     * calling thread straight away.
     */
    private void performSignOutAsync(boolean callLogin) {
        runOnUiThread(() -> performSignOut(callLogin));
        PushNotifications.clearEmailTag();
    }

    /**
     * Order-locked mode returns to sign-in on an empty stack. Otherwise, with callLogin set and a
     * fragment that keepsBackStack, the stack is cleared and the start screen shown; the content
     * fragment is paused in either case. The session and cart are cleared only when their flags
     * are on.
     */
    private void performSignOut(boolean callLogin) {
        if (StoreConfig.getComponent().isCouponEnabled()) {
            VtexSessionService.getInstance(Main.this).clearSession();
        }

        if (StoreConfig.getComponent().isDefaultStore()) {
            clearCart();
        }
        navigationView.clearUserEmail();
        User.logout(Main.this);
        if (StoreConfig.getComponent().isOrderLocked()) {
            popAllBackStack();
            requestSignIn(null);
        } else {
            BaseFragment fragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.fragmentContent);
            if (fragment != null) {
                if (callLogin && fragment.keepsBackStack()) {
                    popAllBackStack();
                    showStartScreen();
                }
                fragment.onFragmentPaused();
            }
        }
    }

    /**
     * Empties the cart and saved favourites, then refreshes the minicart totals and any favourites
     * or product screen still in the fragment manager.
     */
    private void clearCart() {
        Cart.getInstance().emptyCart(this);
        getMiniCart().refreshTotals();
        FavouritesFragment.clearFavourites(this);
        FavouritesFragment favouritesFragment = (FavouritesFragment) this.getFragmentManager().findFragmentByTag("FAVOURITES");
        if (favouritesFragment != null)
            favouritesFragment.resetState();
        ProductBaseFragment productFragment = (ProductDetailFragment) this.getFragmentManager().findFragmentByTag("PRODUCT");
        if (productFragment != null)
            productFragment.resetFavourite();
    }

    private void onShoppingListsAdded(Intent data) {
        this.shoppingCartelMessage.setText(data.getStringExtra("MODIFIED_SHOPPING_LISTS_NAMES"));
        // ONE_SHOPPING_LIST_MANY_PRODUCTS wins over MANY_SHOPPING_LISTS_ONE_PRODUCT; with neither
        // set, the single-list, single-product text is used.
        this.shoppingCartelMessage.setUpperTextMessage(data.getBooleanExtra(
                "ONE_SHOPPING_LIST_MANY_PRODUCTS", false) ?
                R.string.product_list_added_to_shopping_list :
                data.getBooleanExtra(
                        "MANY_SHOPPING_LISTS_ONE_PRODUCT", false) ?
                        R.string.product_added_to_shopping_lists :
                        R.string.product_added_to_shopping_list);
        this.shoppingCartelMessage.show();
    }

    @Override
    public void onMinicartClicked() {
        // Ignored while the app is blocked. A CART_SYNC screen is popped at once, so the minicart
        // opens over the previous screen.
        if (!appBlocked) {
            if ((this.currentFragment != null) && (Request.CART_SYNC.equals(this.currentFragment.getTag()))) {
                this.getFragmentManager().popBackStackImmediate();
            }
            this.getMiniCart().openMinicart();
        }
    }

    /**
     * Request codes share dispatch in onActivityResult and onRequestPermissionsResult, so each
     * must stay distinct. The string constants serve as a pending action, fragment tags and an
     * intent extra key.
     */
    static class Request {
        static final int CAMERA = 1;
        static final int PAYMENT_URL_SCANNER = 4;
        static final int ADD_ORDERS = 123;
        static final int CHECKOUT = 325;
        static final int VTEX_LOGIN = 326;
        static final int FRAGMENT_RESULT = 327;
        static final int SHOPPING_LIST = 328;
        static final int PRODUCT_SHOPPING_LISTS = 329;
        /**
         * Passed to the Play services error dialog opened by checkPlayServices.
         */
        static final int GOOGLE_PLAY_SERVICES = 9000;
        static final int SIGN_IN_RESULT = 9001;

        // identifiers for sign in from pending action
        static final String ACTION_SCAN = "QR_SCANNER";
        /**
         * Key of a boolean launch extra; when it is true, routeInitialScreen skips the location
         * check.
         */
        static final String ULV = "ulv";
        /**
         * Also the tag of the sign-in fragment, which requestSignIn checks to avoid opening sign-in
         * twice.
         */
        static final String SIGN_IN = "SIGN_IN";
        /**
         * Tag of CartSyncFragment, which back handling and onMinicartClicked pop specially.
         */
        static final String CART_SYNC = "CART_SYNC";
    }
}
