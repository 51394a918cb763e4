/*
 * Contract a search-hosting screen implements so fragments can drive it: moving between query,
 * category, product, order, checkout and shopping-list pages, toggling the app bar, search icon,
 * drawer lock and progress, and handling sign-in, sign-out and session expiry. Banner click
 * handling comes from BannerClickListener.
 */
package app.contracts;

import app.analytics.AnalyticsListener;
import com.dalnetia.vtex.fragments.SearchFragment;
import com.dalnetia.vtex.models.Banner;
import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.BannerClickListener;

import java.util.List;

public interface SearchView extends BannerClickListener {

    void onFragmentStarted(String message);

    void showQueryPage(SearchQueryParams params, String query, SearchFragment.SearchType type);

    void refreshFragment();

    void applyQueryParams(SearchQueryParams params);

    void onAppUnblocked();

    void lockDrawer();

    void signOutIfSessionExpired();

    void onDetach();

    void requestSignIn(String intentId);

    void addSkusToShoppingList(List<Sku> list);

    void showSuggestions(String query, List<String> suggestions);

    void showCancelOrderPage();

    void stopProgress();

    void refreshTotalsAndHideBackArrow();

    void reloadAdvertisements();

    void openProductById(String productId);

    void startProgress();

    void startCheckout();

    void hideAppBar();

    /**
     * The page is an Integer rather than an int, so callers may pass null when they have no page
     * number.
     */
    void showCategoryPage(Category category, Integer page, String sortValue, SearchFragment.SearchType type);

    void goBack();

    void openOrder(String orderId);

    void showRegistration();

    void hideSearchIcon();

    /**
     * The Runnable is the follow-up step handed over together with the cart refresh request.
     */
    void refreshCartThen(Runnable runnable);

    void onSignedIn(AnalyticsListener.LoginMethod login);

    void showQueryResults(SearchQueryParams params, String loadMoreView);

    void onShoppingListSelected(ShoppingList shoppingList);

    void signOut();

    void goHomeAndOpenBanner(Banner banner);

    void addSkuToShoppingList(Sku sku, String intentId);

    void openShoppingLists(boolean items);

    void showSearchOverlay();

    void showCategory(Category currentSelection, Integer page);

    void unlockDrawer();

    void showAppBar();

    void openProductLink(String productLink);

    void onFavoriteToggled(boolean added);

    void showVtexSignIn();

    void restoreSearchIcon();

    void onSignInButtonShown();

}
