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

/**
 * The view contract for search. It also receives banner clicks, because it extends
 * BannerClickListener.
 */
public interface SearchView extends BannerClickListener {

    void showMessage(String message);

    void showQueryPage(SearchQueryParams params, String query, SearchFragment.SearchType type);

    void refresh2();

    void applyQueryParams(SearchQueryParams params);

    void showCount();

    void showLoading();

    void showKeyboard2();

    void onDetach();

    void showQuery(String query);

    void showSkus(List<Sku> list);

    void showSuggestions(String query, List<String> suggestions);

    void showSort();

    void showImages();

    void showLabels();

    void showPrices();

    void showTitle(String sku);

    void showFilters();

    void showHeader();

    void clearResults();

    /**
     * page is a boxed Integer, so it may be null and implementations must handle that.
     */
    void showCategoryPage(Category category, Integer page, String sortValue, SearchFragment.SearchType type);

    void showRetry();

    void showError(String message);

    void showEmpty();

    void showNoResults();

    /**
     * Callers hand work to the view as a Runnable rather than touching its widgets themselves.
     */
    void runOnUi(Runnable runnable);

    void setListener(AnalyticsListener.LoginMethod login);

    void showQueryResults(SearchQueryParams params, String loadMoreView);

    void onShoppingListSelected(ShoppingList shoppingList);

    void signOut();

    void showBanner(Banner banner);

    void showSkuDetail(Sku sku, String headerImageLandscape);

    void setChecked(boolean items);

    void showCategories();

    /**
     * page is again a boxed Integer and may be null.
     */
    void showCategory(Category currentSelection, Integer page);

    void hideLoading();

    void showProgress();

    void showHint(String hint);

    void onFavoriteToggled(boolean added);

    void showVtexSignIn();

    void restoreSearchIcon();

    void onSignInButtonShown();

}
