/*
 * Shows a paged grid of products for a category, a collection or a text query, with a sort
 * selector, a filters drawer, a breadcrumb and a page strip. Setup runs from onCreate (reads
 * arguments, builds sort options) to onViewCreated (restores saved state, wires views, starts the
 * first search). Every search goes through executeSearch, whose callback stores the products,
 * fixes the page count and then shows them, fetching filters separately when the response brought
 * none. Filter selections collect in selectedFilterValues and are reconciled against each new
 * filter list by applySelectedFilters. Page, filters, URL and scroll position are saved to a
 * Bundle when the view is destroyed and replayed when it is recreated.
 */
package com.dalnetia.vtex.fragments;

import app.adapters.FavouritesAdapter;
import app.adapters.FilterAdapter;
import adapters.FilterListAdapter;
import app.adapters.PaginationAdapter;
import app.adapters.SelectorAdapter;
import app.api.AppUtils;
import app.api.CatalogState;
import app.api.NoUnderlineSpan;
import app.api.SwipeTouchListener;
import app.api.VtexApi;
import app.contracts.ProductPricing;
import app.contracts.ResponseCallback;
import app.contracts.SearchView;
import app.service.CustomCategoryCache;
import app.service.PromotionService;
import app.store.StoreConfig;
import app.ui.holders.FilterValueHolder;
import app.config.FeatureFlags;
import okhttp3.HttpUrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.CustomCategory;
import com.dalnetia.vtex.models.Filter;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ProductSearchParameters;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.models.SelectorItem;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.ExpandableHeightGridView;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment which shows a list of products and a sort option selector
 */
public abstract class SearchFragment extends BaseFragment implements PaginationAdapter.OnPageSelectedListener, FilterValueHolder.FilterValueSelectionListener {

    /**
     * Kind of search the fragment runs; it picks the breadcrumb layout, whether full-text mode
     * applies, and where applyFilters navigates when filters cannot be combined in place.
     */
    public enum SearchType {

        CATEGORY,
        QUERY,
        ALL_CATEGORIES,
        COLLECTION,
        FULL_TEXT_QUERY,
        CATEGORY_FULL_TEXT_QUERY;
    }

    /**
     * viewReady is true only between the end of onViewCreated and onDestroyView; async callbacks
     * check it and drop their results when false. viewInitialized makes setupViews run once per
     * created view.
     */
    protected boolean viewReady = false;
    protected boolean viewInitialized = false;

    protected SearchType searchType;

    protected String title;
    /**
     * Sort code sent as the "O" query parameter; set from settings in onCreate unless a subclass
     * set it first, and changed by the sort selector.
     */
    protected String sortValue;

    private SearchQueryParams searchParams;
    private View rootView;
    private ScrollView scrollWrapper;
    private LinearLayout filtersLayout;
    private RelativeLayout filtersDrawer;
    private View closeFiltersButton;
    private View filtersLayer;
    private RecyclerView filtersRecyclerView;
    private FilterListAdapter filterAdapter;
    private RecyclerView appliedFiltersRecyclerView;
    private FilterAdapter appliedFilterAdapter;
    private LinearLayout appliedFiltersLayout;
    /**
     * Filter button that opens the filters drawer
     */
    protected View filterButton;

    private ExpandableHeightGridView productGrid;
    private FavouritesAdapter productAdapter;
    private RecyclerView pagerRecyclerView;
    private PaginationAdapter pagerAdapter;
    private View pagerView;
    private View bottomShadow;
    private ProgressBar progressBar;
    private TextView noResultsView;
    private LinearLayout retryLayout;
    private LinearLayout itemSelectorOverlay;
    private ListView itemSelectorList;

    private SelectorAdapter itemSelectorAdapter;
    private View pagerWrapper;

    private ArrayList<Product> products;
    private final List<SelectorItem> sortItems = new ArrayList<SelectorItem>();

    private boolean loading;
    private Bundle savedState = null;
    private boolean sortOverlayOpen = false;
    private boolean filtersOpen = false;
    private boolean overlayClosing = false;

    /**
     * requestedPage is the page of the last search sent, reused by the retry button; currentPage
     * is the page the pager shows, and both are 1-based.
     */
    private int requestedPage = 1;
    private int currentPage = 1;
    /**
     * Whether the last request hid the pager behind the progress bar; displayProducts only swaps
     * them back when it is set, and the retry button repeats it.
     */
    private boolean showPagerLoading;
    private int totalPages;
    /**
     * Index into getSortItems() of the active option, or -1 when sortValue matches none of them.
     */
    private int selectedSortIndex = -1;
    /**
     * Scroll offset restored from saved state; a non-zero value makes displayProducts animate back
     * to it once, after which it is reset to 0.
     */
    private int savedScrollY;

    private Category category = null;
    /**
     * URL of the last search response; null until the first response, which marks that first load
     * as needing filters.
     */
    private HttpUrl searchUrl;
    /**
     * Filter values the user has picked, sent with every search on top of the query's own filters;
     * entries are plain value strings, removed by first match on deselect.
     */
    private final ArrayList<String> selectedFilterValues = new ArrayList<String>();
    private final ArrayList<Filter> appliedFilters = new ArrayList<Filter>();

    /**
     * While true, saveState returns null so a reset does not save stale paging; it is set by
     * resetState and cleared by the next search response or error.
     */
    private boolean savedStateDisabled = false;

    /**
     * Loads a page without hiding the pager; used when the user moves between pages.
     */
    private void loadPage(final int page) {
        requestPage(page, false);
    }

    private void requestPage(final int page, final boolean showLoading) {
        executeSearch(page, showLoading, false);
    }

    /**
     * Only one search runs at a time: a call made while loading is set is dropped, not queued, so
     * a page click during a pending request is lost. The request combines the query, the
     * category's own search path, the sort code and all filter values, and the callback stores
     * products and paging before switching to the UI thread. isRestoredState stops the callback
     * from asking for filters again, because restored filters are applied in onViewCreated.
     */
    private void executeSearch(final int page, final boolean showLoading, final boolean isRestoredState) {
        if (loading) {
            return;
        }

        loading = true;
        String queryWithoutCategory = searchParams.getQuery();
        List<String> filters;

        if(listener != null){
            listener.startProgress();
        }
        // Sort parameters
        HashMap<String, String> queryParameters = new HashMap<>();
        queryParameters.put("O", sortValue);

        // Only first loads, sort changes, resets and applied filters pass showLoading; page clicks
        // keep the pager visible while the grid reloads.
        if(showLoading) {
            progressBar.setVisibility(View.VISIBLE);
            pagerWrapper.setVisibility(View.GONE);
        }

        requestedPage = page;
        showPagerLoading = showLoading;

        // Apply any pending filters
        filters = searchParams.getFilters();
        if(!selectedFilterValues.isEmpty()) {
            filters.addAll(selectedFilterValues);
        }

        // A category's search path is appended to the free-text query, or used alone when there is
        // no query, so a category page and a category text search share one request path.
        if (category != null) {
            if (isFullTextSearch() && StoreConfig.getComponent().isOptional()) {
                StoreConfig.getComponent().getApiClient();
                throw new NullPointerException();
            }
            queryWithoutCategory = queryWithoutCategory == null ? category.getSearchQuery() : VtexApi.buildPathFromSegments(queryWithoutCategory, category.getSearchQuery());

            // When the combined path already holds its own "O=" sort, the separate sort parameter
            // is dropped so the request does not carry two orderings.
            if (queryWithoutCategory.contains("O=")) {
                queryParameters.remove("O");
            }
        }

        appComponent.onSearch(queryWithoutCategory);

        // Page size is 24, doubled to 48 for full-text searches when the store config reports
        // secure; the same limit later turns the result count into a page count.
        int productsPerPage = 24;
        if (this.isFullTextSearch() && StoreConfig.getComponent().isSecure()) {
            productsPerPage = 48;
        }

        final String queryPath = queryWithoutCategory;
        final int limit = productsPerPage;
        VtexApi.searchProducts(getActivity(), new ProductSearchParameters.Builder()
            .setQuery(queryPath)
            .setQueryParameters(queryParameters)
            .setFilterLinks(filters)
            .setPage(page)
            .setLimit(limit)
            .setFullTextSearch(isFullTextSearch())
            .build(), new ResponseCallback<ProductSearchResults>() {

            @Override
            public void onResponse(final ProductSearchResults results) {
                // Cleared before any early return, so a response that arrives after the view is
                // gone still unblocks the next search.
                loading = false;
                //Activity could be null when fragment is detached from activity, but the request returns anyways
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !viewReady) {
                    return;
                }

                // Evaluated before searchUrl is overwritten below: filters are wanted on the first
                // response (no URL yet) or when the drawer list is empty, and never for a restored
                // state.
                final boolean loadFilters = !isRestoredState && (searchUrl == null || filterAdapter != null && filterAdapter.getItemCount() == 0);
                searchUrl = results.getSearchUrl();
                products = results.getProducts();
                final boolean resultsFailed = products.isEmpty() && results.hasErrors();

                if(showLoading && !resultsFailed) {
                    // Page count is the total result count over the page size, capped at 100; for
                    // example 240 results at 24 per page give 10 pages. It is only recomputed on
                    // loads that showed the progress bar.
                    int pages = (int) Math.ceil(results.getTotalResultsCount()/limit);
                    setTotalPages(Math.min(pages, 100), page);
                }

                final ArrayList<Filter> filters = new ArrayList<Filter>();

                // Filters delivered with the results are used only to fill an empty drawer list,
                // so an already built list keeps its state across page changes.
                if(filterAdapter != null && filterAdapter.getItemCount() == 0) {
                    filters.addAll(results.getFilters());
                }

                // Display runs on the UI thread; savedStateDisabled is cleared right after,
                // whether or not the display has run yet.
                runOnUiThreadSafely(() -> displayResults(filters, loadFilters, resultsFailed));
                savedStateDisabled = false;
            }

            @Override
            public void onError(String error) {
                loading = false;
                if (!viewReady) {
                    return;
                }

                // On a network error the grid is emptied and the retry panel shows the
                // no-connection text.
                runOnUiThreadSafely(() -> resetResults());
                savedStateDisabled = false;
            }

            @Override
            public void onUnauthorized() {
                // A 401 only releases the loading flag and lets the host sign out; the grid and
                // progress indicator are left as they were.
                loading = false;
                if (listener != null) {
                    listener.signOutIfSessionExpired();
                }
            }

            private void resetResults() {
                if (listener != null) {
                    listener.stopProgress();
                }

                if (productAdapter == null) {
                    return;
                }

                productAdapter.setProducts( new ArrayList<>());
                showErrorState(false);
            }

            private void displayResults(final ArrayList<Filter> filters, final boolean loadFilters, final boolean resultsFailed) {
                // Passing loadFilters only when the response brought no filters means fetchFilters
                // is called just for first loads that need a separate filter request.
                displayProducts(filters, loadFilters && filters.isEmpty(), resultsFailed);
            }
        });
    }

    /**
     * Selecting the page that is already shown does nothing. Otherwise the pager highlight moves,
     * the strip scrolls to centre the page, the page is fetched and the product scroll returns to
     * the top.
     */
    private void setCurrentPage(final int page) {

        if (currentPage == page) {
            return;
        }

        currentPage = page;
        pagerAdapter.selectPosition(page);
        scrollPagerToPage(currentPage);
        loadPage(currentPage);
        scrollToTop();
    }

    private void clearOverlayClosing() {
        overlayClosing = false;
    }

    /**
     * Static so addCategoryLinks can use it without a fragment; the tapped view's tag holds the
     * Category set when the link was built.
     */
    private static void onCategoryClick(final SearchView activity, final Integer group, final View view) {
        if (activity != null) {
            activity.showCategory((Category) view.getTag(), group);
        }
    }

    /**
     * The retry panel hides itself and repeats the last request with the same page and loading
     * mode.
     */
    private void onRetryClick(final View view) {
        view.setVisibility(View.GONE);
        requestPage(requestedPage, showPagerLoading);
    }

    private void onSortClick(final View view) {
        openSortOverlay();
    }

    private void onFilterButtonClick(final View view) {
        openFilters();
    }

    private void onCloseOverlayClick(final View view) {
        closeSortOverlay();
    }

    /**
     * Moves forward only while a later page exists; totalPages is 0 before the first paged
     * response, so the button does nothing then.
     */
    private void onNextPageClick(final View view) {

        if(totalPages > currentPage) {
            setCurrentPage(currentPage + 1);
        }
    }

    private void onPreviousPageClick(final View view) {

        if (currentPage > 1) {
            setCurrentPage(currentPage - 1);
        }
    }

    private void onFiltersBackClick(final View view) {

        closeFilters();
    }

    private void onApplyFiltersClick(final View view) {

        applyFilters();
    }

    private void onRemoveFiltersClick(final View view) {

        clearFilters();
    }

    private void refreshPagerScroll() {

        scrollPagerToPage(currentPage);
    }

    /**
     * The adapter is updated before the null check so the page strip stays right even when the
     * views have been released. A page count of 0 leaves the pager hidden; for pages after the
     * first, centring waits 700 ms so the strip has laid out its items.
     */
    private void updatePagerState(final int pages, final int page) {

        pagerAdapter.setPagination(pages, page);
        if (progressBar == null || pagerWrapper == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        if(pages == 0) {
            return;
        }

        pagerWrapper.setVisibility(View.VISIBLE);

        if (currentPage != 1) {
            new Handler().postDelayed(() -> refreshPagerScroll(), 700);
        }
    }

    /**
     * A tap the adapter itself handles (such as a quantity button) stops here. The product comes
     * from the index stored in the view's tag, not from position. In full-text searches with the
     * optional component, CatalogState gets a flag instead of the product before the product is
     * opened by id.
     */
    private void onProductItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (productAdapter.handlesClick(view)) {
            return;
        }

        final Product product = products.get((int) view.getTag(R.id.TAG_ADAPTER_ITEM));
        if (StoreConfig.getComponent().isOptional() && searchType == SearchType.FULL_TEXT_QUERY) {
            CatalogState.getInstance().setFlag(true);
        } else {
            CatalogState.getInstance().setProduct(product);
        }
        listener.openProductById(product.getId());
    }

    /**
     * Animates over 300 ms to the saved offset and zeroes it so later result loads do not scroll
     * again.
     */
    private void restoreScrollPosition() {

        if (scrollWrapper != null) {
            AppUtils.animateScrollY(scrollWrapper, savedScrollY, 300);
            savedScrollY = 0;
        }
    }

    private void scheduleScrollRestore() {

        runOnUiThreadSafely(() -> restoreScrollPosition());
    }

    private void onItemSelectorOverlayClick(final View view) {

        closeSortOverlay();
    }

    /**
     * Choosing the active option only closes the overlay. A new option moves the enabled mark from
     * the old item to the new one, stores its code as sortValue, and reloads from page 1 with the
     * progress bar.
     */
    private void onSortItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        if (position != selectedSortIndex) {
            final SelectorItem item = getSortItems().get(position);

            if(selectedSortIndex != -1) {
                getSortItems().get(selectedSortIndex).enabled = false;
            }

            item.enabled = true;
            sortValue = item.value;
            selectedSortIndex = position;
            itemSelectorAdapter.notifyDataSetChanged();

            currentPage = 1;
            requestPage(currentPage, true);
        }

        closeSortOverlay();
    }

    /**
     * Reads back what saveState wrote: page, page count, loading mode, search URL, the drawer's
     * filter list and the scroll offset. Selected values are restored only if there is at least
     * one filter and every filter allows combining; with filters [A(combine), B(no combine)] the
     * loop stops at B and no values come back. A missing key gives 0 or false for the numbers and
     * flags.
     */
    private void restoreState(final Bundle savedStateBundle) {

        currentPage = savedStateBundle.getInt("SFS_SCP");
        totalPages = savedStateBundle.getInt("SFS_TP");
        showPagerLoading = savedStateBundle.getBoolean("SFS_LSP");
        searchUrl = new Gson().fromJson(savedStateBundle.getString("SFS_SU"), HttpUrl.class);

        appliedFilters.clear();
        appliedFilters.addAll(Arrays.asList(
                new Gson().fromJson(savedStateBundle.getString("SFS_FL"), Filter[].class))
        );

        selectedFilterValues.clear();

        boolean canCombine = !appliedFilters.isEmpty();

        for (int i = 0; i < appliedFilters.size() && canCombine; i++) {
            canCombine = appliedFilters.get(i).canCombine;
        }

        if (canCombine) {
            selectedFilterValues.addAll(Arrays.asList(
                new Gson().fromJson(savedStateBundle.getString("SFS_SFL"), String[].class))
            );
        }

        savedScrollY = savedStateBundle.getInt("SFS_ST", 0);
    }

    /**
     * Adds one inflated link per category to root's categoriesWrapper; tapping a link asks
     * activityCallback to show that category with its group. Nothing happens when root or
     * categories is null, and an empty list only stops the progress indicator.
     */
    public static <T extends Category> void addCategoryLinks(final List<T> categories, final Activity activity,
            final View root, final SearchView activityCallback, boolean compact) {

        if (root == null || categories == null) {
            return;
        }

        final LinearLayout categoriesWrapper = root.findViewById(R.id.categoriesWrapper);

        for (int i = 0; i < categories.size(); i++) {
            final Category category = categories.get(i);
            final TextView categoryView = (TextView) activity.getLayoutInflater().inflate(R.layout.sublayout_category, categoriesWrapper, false);

            categoryView.setText(category.getName());
            categoryView.setTag(category);

            // Subcategories lose their left compound drawable; the other three are kept as they
            // were.
            if(category.isSubCategory()) {
                final Drawable[] drawables = categoryView.getCompoundDrawables();
                categoryView.setCompoundDrawables(null, drawables[1], drawables[2], drawables[3]);
            }

            final Integer group = category.getGroup();
            categoryView.setOnClickListener(view -> onCategoryClick(activityCallback, group, view));

            // The first link gets the top background unless compact, and the last gets the bottom
            // one; in compact mode a single link is therefore treated as last and gets the bottom
            // background.
            if(i == 0 && !compact) {
                AppUtils.setViewBackground(categoryView,
                        ContextCompat.getDrawable(activity, R.drawable.category_top));
            } else if (i == (categories.size() - 1)) {
                AppUtils.setViewBackground(categoryView,
                        ContextCompat.getDrawable(activity, R.drawable.category_bottom));
            }

            if(compact) {
                AppUtils.setMargins(categoryView, 0, 0, 0, 0);
            }


            categoriesWrapper.addView(categoryView);
        }

        if(activityCallback != null) {
            activityCallback.stopProgress();
        }
    }

    /**
     * Subclasses can override this to reduce sort options
     */
    protected void filterSortItems(List<SelectorItem> list) {

        // In full-text searches with the optional component, both name orderings are removed from
        // the list in place; the iterator is used so removal does not break the loop.
        if (isFullTextSearch() && StoreConfig.getComponent().isOptional()) {
            Iterator<SelectorItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                SelectorItem selectorItem = iterator.next();

                // Remove name sort options
                if ("OrderByNameASC".equals(selectorItem.value) ||
                    "OrderByNameDESC".equals(selectorItem.value)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds a ProductSortFragment with its arguments: the type, the query params and the category
     * as JSON, and the title. Because JSON drops the runtime class, a flag records whether the
     * category is a CustomCategory so onCreate can rebuild the right type.
     */
    public static ProductSortFragment newInstance(final SearchType type, final SearchQueryParams params, final String title, final Category category) {
        ProductSortFragment fragment = new ProductSortFragment();
        Bundle args = new Bundle();
        args.putSerializable("ty", type);
        args.putString("qupa", new Gson().toJson(params));
        args.putString("ti", title);

        if (category != null) {
            args.putString("ca", new Gson().toJson(category));
            args.putBoolean("ca-cu-ty", category instanceof CustomCategory);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onValueSelected(final Filter filter, Integer valuePosition, final Integer position) {

        // A value from a filter that does not allow combining replaces every earlier selection, so
        // such a filter keeps at most one value.
        if (!filter.canCombine) {
            // Reset
            clearFilters();
        }

        selectedFilterValues.add(filter.getValue(valuePosition));

        addAppliedFilter(filter, valuePosition, position, true);
    }

    /**
     * The drawer is made visible before the slide-in animation starts; closeFilters only animates
     * it out and sets no visibility itself.
     */
    private void openFilters() {
        filtersOpen = true;
        filtersDrawer.setVisibility(View.VISIBLE);
        animateFiltersDrawer(1, 5);
    }

    private void openSortOverlay() {
        sortOverlayOpen = true;
        AppUtils.showView(itemSelectorOverlay);
    }

    /**
     * Fetches filters for current products
     */
    protected void fetchFilters() {

        // The filter button stays greyed and disabled until applySelectedFilters receives a list;
        // with no query, no category and a type other than ALL_CATEGORIES no request is made and
        // the button stays disabled.
        filterButton.setEnabled(false);
        filterButton.setAlpha(0.5f);

        if (searchParams.getQuery() == null && category == null && searchType != SearchType.ALL_CATEGORIES) {
            return;
        }

        // Filters are requested for the category URI when there is one, otherwise for the query,
        // using the URL of the last search. Errors and 401 responses are ignored, leaving the
        // button disabled.
        VtexApi.fetchFilters(getActivity(), category != null ? category.getURI() : searchParams.getQuery(), searchUrl, isFullTextSearch(), new ResponseCallback<List<Filter>>() {
            @Override
            public void onResponse(List<Filter> list) {
                if (!viewReady) {
                    return;
                }

                runOnUiThreadSafely(() -> applyFilterList(list));
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onUnauthorized() {

            }

            private void applyFilterList(final List<Filter> list) {
                if (listener != null) {
                    listener.stopProgress();
                }

                applySelectedFilters(list);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupViews(final boolean fromSavedState) {
        final Activity activity = getActivity();

        // A collection with no title is shown as a plain query so the breadcrumb does not try to
        // print an empty collection name.
        if (searchType == SearchType.COLLECTION && AppUtils.isBlank(title)) {
            searchType = SearchType.QUERY;
        }

        loadBreadcrumbCategories();

        noResultsView = getView().findViewById(R.id.noResults);
        retryLayout = getView().findViewById(R.id.retry);
        pagerRecyclerView = getView().findViewById(R.id.pager_recycler_view);
        pagerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        pagerAdapter = new PaginationAdapter(this);
        pagerRecyclerView.setAdapter(pagerAdapter);
        pagerView = getView().findViewById(R.id.pager);
        bottomShadow = getView().findViewById(R.id.bottom_shadow);
        progressBar = getView().findViewById(R.id.progressBarPager);
        pagerWrapper = getView().findViewById(R.id.pagerWrapper);
        filterButton = getView().findViewById(R.id.filter);
        filtersDrawer = getView().findViewById(R.id.drawerFilters);
        closeFiltersButton = filtersDrawer.findViewById(R.id.closeFiltersDrawer);
        filtersLayout = filtersDrawer.findViewById(R.id.filters_layout);
        filtersLayer = filtersDrawer.findViewById(R.id.filtersLayer);
        filtersRecyclerView = getView().findViewById(R.id.filters_recycler_view);
        filtersRecyclerView.setNestedScrollingEnabled(false);
        filtersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        filterAdapter = new FilterListAdapter(this);
        filtersRecyclerView.setAdapter(filterAdapter);
        appliedFiltersLayout = filtersDrawer.findViewById(R.id.appliedFilters);
        appliedFiltersRecyclerView = getView().findViewById(R.id.applied_filters_recycler_view);
        appliedFiltersRecyclerView.setNestedScrollingEnabled(false);
        appliedFiltersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        appliedFilterAdapter = new FilterAdapter(this);
        appliedFiltersRecyclerView.setAdapter(appliedFilterAdapter);
        itemSelectorOverlay = (LinearLayout) getView().findViewById(R.id.itemSelectorOverlay);
        itemSelectorList = (ListView) getView().findViewById(R.id.itemSelectorList);
        scrollWrapper = rootView.findViewById(R.id.searchWrapper);

        retryLayout.setOnClickListener(view -> onRetryClick(view));

        final View sortButton = getView().findViewById(R.id.sort);
        if (sortButton != null) {
            sortButton.setOnClickListener(view -> onSortClick(view));
        }

        filterButton.setOnClickListener(view -> onFilterButtonClick(view));
        final View closeOverlay = getView().findViewById(R.id.closeOverlay);

        if (closeOverlay != null) {
            closeOverlay.setOnClickListener(view -> onCloseOverlayClick(view));
        }

        getView().findViewById(R.id.nextPage).setOnClickListener(view -> onNextPageClick(view));
        getView().findViewById(R.id.previousPage).setOnClickListener(view -> onPreviousPageClick(view));

        // The close area shut the drawer on a tap or a left swipe, while the drawer body itself
        // only closes on a left swipe.
        closeFiltersButton.setOnTouchListener(new SwipeTouchListener(activity) {
            @Override
            public void onSingleTap() {
                closeFilters();
            }
            @Override
            public void onSwipeLeft() {
                closeFilters();
            }
        });

        filtersLayout.setOnTouchListener(new SwipeTouchListener(activity) {
            @Override
            public void onSwipeLeft() {
                closeFilters();
            }
        });

        // The back, apply and remove controls are looked up inside the drawer first and in the
        // activity layout when the drawer does not contain them.
        View headerView = filtersDrawer.findViewById(R.id.filtersBack);
        if (headerView == null) {
            headerView = activity.findViewById(R.id.filtersBack);
        }
        headerView.setOnClickListener(view -> onFiltersBackClick(view));

        View applyButtonView = filtersDrawer.findViewById(R.id.applyFilters);
        if (applyButtonView == null) {
            applyButtonView = activity.findViewById(R.id.applyFilters);
        }
        applyButtonView.setOnClickListener(view -> onApplyFiltersClick(view));

        View filterBox = filtersDrawer.findViewById(R.id.removeFilters);
        if (filterBox == null) {
            filterBox = activity.findViewById(R.id.removeFilters);
        }
        filterBox.setOnClickListener(view -> onRemoveFiltersClick(view));

        setupSortSelector();

        setupProductGrid();

        executeSearch(currentPage, true, fromSavedState);
    }

    /**
     * Does nothing once the view is torn down (any of the three null). Empty results show the
     * retry panel with the error text when the response reported errors, otherwise the no-results
     * view. Non-empty results first reconcile the incoming filters, then reveal the pager and
     * shadow.
     */
    private void displayProducts(ArrayList<Filter> filters, boolean loadFilters, boolean resultsFailed) {
        if (products != null && noResultsView != null && productAdapter != null) {
            if(products.isEmpty()) {
                if (resultsFailed) {
                    showErrorState(true);
                } else {
                    showNoResults(searchParams.getQuery());
                }
            } else {
                if(!filters.isEmpty()) {
                    applySelectedFilters(filters);
                }

                noResultsView.setVisibility(View.GONE);
                showResults();
            }

            productAdapter.setProducts(products);

            // The restore is delayed 300 ms and then posted again to the UI thread so the grid has
            // grown to its full height before scrolling.
            if(savedScrollY != 0) {
                new Handler().postDelayed(() -> scheduleScrollRestore(), 300);
            }

            // When filters must be fetched, the progress indicator is stopped later by that
            // request's callback; otherwise it stops here.
            if (loadFilters) {
                fetchFilters();
            } else if (listener != null){
                listener.stopProgress();
            }
            if(!resultsFailed && showPagerLoading && progressBar != null && pagerWrapper != null) {
                progressBar.setVisibility(View.GONE);
                pagerWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupProductGrid() {
        productGrid = getView().findViewById(R.id.productGrid);
        // The adapter is given the fragment's products list and reports taps and quantity changes
        // through this ProductPricing. Only the position-based methods change the cart; addOne and
        // subtractOne return 0.
        productAdapter = new FavouritesAdapter(getActivity(), products, listener, new ProductPricing() {

            @Override
            public void onProductClicked(final Product product) {
                if (StoreConfig.getComponent().isOptional() && searchType == SearchType.FULL_TEXT_QUERY) {
                    CatalogState.getInstance().setFlag(true);
                } else {
                    CatalogState.getInstance().setProduct(product);
                }
                listener.openProductById(product.getId());
            }

            @Override
            public int addOne(Sku sku) {
                return 0;
            }

            @Override
            public int subtractOne(Sku sku) {
                return 0;
            }

            @Override
            public int subtractOneAt(final int position) {
                // Decreases the main SKU of the product at that grid position and returns the
                // quantity the cart reports, after the host refreshes its totals.
                final Sku sku = products.get(position).getMainSku();
                int quantity = Cart.getInstance().decreaseItemQuantity(sku, getActivity());
                listener.refreshTotalsAndHideBackArrow();

                return quantity;
            }

            @Override
            public int addOneAt(final int position) {
                final Sku sku = products.get(position).getMainSku();
                int quantity = 0;

                // An incompatible SKU only opens the cart-limit dialog and returns 0. Otherwise
                // the returned quantity starts as the cart's current amount (or the SKU's own
                // selected amount when it is not in the cart) and grows only when neither the
                // per-SKU limit nor the express-mode limit would be exceeded by one more.
                if (Cart.getInstance().isCompatible(sku)) {
                    final Sku added = Cart.getInstance().getById(sku.getId());

                    if (added != null) {
                        quantity = added.getSelectedQuantity();
                    } else {
                        quantity = sku.getSelectedQuantity();
                    }

                    if (Cart.getInstance().isSkuCartLimitExceeded(sku, 1)) {
                        showCartLimitReachedToast();
                    } else if (Cart.getInstance().isExpressModeCartLimitExceeded(sku, 1)) {
                        showCartLimitMessage(false);
                    } else {
                        quantity = Cart.getInstance().increaseItemQuantity(sku);
                        listener.refreshTotalsAndHideBackArrow();
                    }
                } else {
                    showCartLimitDialog(true);
                }

                return quantity;
            }
        });
        productAdapter.setSource("SEARCH");
        productGrid.setAdapter(productAdapter);
        productGrid.setExpanded(true);

        productGrid.setOnItemClickListener((parent, view, position, id) -> onProductItemClick(parent, view, position, id));
    }

    /**
     * Six options in fixed order: name A-Z, name Z-A, price up, price down, top sales, review
     * rate; filterSortItems may then remove some in place.
     */
    private void buildSortItems() {
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_a_z), "OrderByNameASC"));
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_z_a), "OrderByNameDESC"));
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_price_asc), "OrderByPriceASC"));
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_price_desc), "OrderByPriceDESC"));
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_sale_desc), "OrderByTopSaleDESC"));
        sortItems.add(new SelectorItem(getString(R.string.sort_filter_rate_desc), "OrderByReviewRateDESC"));

        filterSortItems(sortItems);
    }

    /**
     * true shows the generic error text, false the no-connection text; the retry panel is skipped
     * once views are released.
     */
    private void showErrorState(boolean showError) {
        if (retryLayout == null) {
            return;
        }
        ((TextView)retryLayout.findViewById(R.id.retryText))
                .setText(showError ? R.string.errorOccurred : R.string.noConnection);
        AppUtils.showView(retryLayout);
    }

    private void addAppliedFilter(final Filter filter, final Integer valuePosition, Integer position, boolean scrollToLast) {

        appliedFilterAdapter.addFilter(filter, valuePosition, position, scrollToLast);

        if (appliedFiltersLayout.getVisibility() == View.GONE) {
            appliedFiltersLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the slide animation on the drawer body and the fade animation on both the close area
     * and the dim layer, all lasting 250 ms.
     */
    private void animateFiltersDrawer(int slideAnimationStyle, int alphaAnimationStyle) {
        Animation filtersAnimation = AppUtils.createAnimation(slideAnimationStyle, filtersLayout, 250);
        filtersLayout.startAnimation(filtersAnimation);

        Animation buttonAnimation = AppUtils.createAnimation(alphaAnimationStyle, closeFiltersButton, 250);
        closeFiltersButton.startAnimation(buttonAnimation);
        Animation layerAnimation = AppUtils.createAnimation(alphaAnimationStyle, filtersLayer, 250);
        filtersLayer.startAnimation(layerAnimation);
    }

    /**
     * overlayClosing stops a second hide animation from starting while one runs; the hide callback
     * clears it.
     */
    private void closeSortOverlay() {
        sortOverlayOpen = false;

        if(!overlayClosing) {
            overlayClosing = true;
            AppUtils.hideView(itemSelectorOverlay, () -> clearOverlayClosing());
        }
    }

    /**
     * Returns the elements to be shown in the sort dialog
     */
    protected List<SelectorItem> getSortItems() {

        return sortItems;
    }

    protected boolean isFullTextSearch() {
        // Because && binds tighter than ||, FULL_TEXT_QUERY is always full text, while
        // CATEGORY_FULL_TEXT_QUERY counts only when the query is not blank.
        return searchType == SearchType.FULL_TEXT_QUERY || searchType == SearchType.CATEGORY_FULL_TEXT_QUERY && !AppUtils.isBlank(searchParams.getQuery());
    }

    @Override
    public void onFragmentHidden() {
        if(productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handlesBackPress() {

        // Back closes the filters drawer first, then the sort overlay; true means the press was
        // used here.
        if (filtersOpen) {
            closeFilters();
        } else if (sortOverlayOpen) {
            closeSortOverlay();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Resets view state to start from the first page
     */
    @Override
    public void resetState() {
        // Disables state saving until the new response arrives, so a save during the reload does
        // not store the old page.
        savedStateDisabled = true;
        currentPage = 1;
        requestPage(currentPage, true);
        scrollToTop();
    }

    /**
     * Empties the applied list and the selected values but sends no search; the drawer list is
     * redrawn to drop its marks.
     */
    protected void clearFilters() {
        appliedFilterAdapter.clearFilters();
        appliedFiltersLayout.setVisibility(View.GONE);
        selectedFilterValues.clear();
        filterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onValueDeselected(final Filter filter, final Integer valuePosition, final Integer filterPosition) {
        // The value string is what is stored and removed, so when two filters share a value
        // string, deselecting one also affects the other's applied entry.
        String value = filter.getValue(valuePosition);

        selectedFilterValues.remove(value);

        appliedFilterAdapter.removeFilter(value);

        filterAdapter.deselectValue(valuePosition, filterPosition);

        if (selectedFilterValues.isEmpty()) {
            appliedFiltersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps only selected values still present in the new filter list and rebuilds the applied
     * list from them. For example, with selections [red, large] and a list whose filters hold only
     * red, the selection becomes [red] and one applied entry is added. The drawer list is then
     * reset with the kept values, and the filter button is enabled only when the list is
     * non-empty. Does nothing when the view is not ready.
     */
    protected void applySelectedFilters(final List<Filter> filterList) {
        final Activity activity = getActivity();

        if (activity == null || !viewReady) {
            return;
        }

        final ArrayList<String> confirmedList = new ArrayList<String>();
        appliedFiltersLayout.setVisibility(View.GONE);

        for (Filter filter: filterList) {
            for (int j = 0; j < filter.getValuesCount(); j++) {
                String value = filter.getValue(j);

                if (selectedFilterValues.contains(value)) {
                    confirmedList.add(value);
                    // The filter's index is looked up by indexOf, so equal filters in the list all
                    // report the first one's position.
                    addAppliedFilter(filter, j, filterList.indexOf(filter), false);
                }
            }
        }

        appliedFilterAdapter.notifyDataSetChanged();
        appliedFiltersLayout.setVisibility(appliedFilterAdapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);

        // Update filter list
        selectedFilterValues.clear();
        selectedFilterValues.addAll(confirmedList);
        filterAdapter.setFilters(filterList, selectedFilterValues);
        filterButton.setEnabled(! filterList.isEmpty());
        filterButton.setAlpha(filterList.isEmpty() ? 0.5f : 1f);
    }

    protected void setupSortSelector() {
        final List<SelectorItem> items = getSortItems();

        for (int i = 0; i < items.size(); i++) {
            final SelectorItem item = items.get(i);

            // The assignment sets every item's enabled flag to whether its code equals sortValue
            // and records the index of a match, so exactly the active option is marked.
            if (item.enabled = item.value.equals(sortValue)) {
                selectedSortIndex = i;
            }
        }

        itemSelectorAdapter = new SelectorAdapter(items);
        itemSelectorList.setAdapter(itemSelectorAdapter);
        itemSelectorList.setOnItemClickListener((parent, view, position, id) -> onSortItemClick(parent, view, position, id));

        itemSelectorOverlay.setOnClickListener(view -> onItemSelectorOverlayClick(view));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default sort comes from settings, unless a subclass has set its own, before the
        // arguments are read; sort items are built after, so subclass overrides of filterSortItems
        // run before any view exists.
        if (sortValue == null) {
            // Default sort used when a subclass has not set sortValue before this point.
            sortValue = StoreConfig.getComponent().getSortBy();
        }

        if (getArguments() != null) {
            searchParams = parseSearchParams(getArguments().getString("qupa"));
            title = getArguments().getString("ti", null);
            searchType = (SearchType) getArguments().getSerializable("ty");
            // With no category argument the JSON is null and Gson returns null, so category stays
            // null for query and collection searches.
            category = new Gson().fromJson(getArguments().getString("ca"),
                    (Type) (getArguments().getBoolean("ca-cu-ty") ? CustomCategory.class : Category.class));
        }

        buildSortItems();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated root is kept across view recreation while it exists; it is first removed
        // from any old parent, since Android does not allow a view to be added to a second parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
        } else {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        // State is captured before views are released because saveState reads the filter adapter
        // and the scroll wrapper; viewReady is cleared first so pending callbacks stop touching
        // views.
        savedState = saveState();

        if (productAdapter != null) {
            productAdapter.setProducts(new ArrayList<>());
        }

        // Views and adapters are released and viewInitialized is cleared, so the next
        // onViewCreated runs setupViews again against a freshly inflated root.
        productAdapter = null;

        if (productGrid != null) {
            productGrid.setAdapter(null);
        }

        productGrid = null;
        pagerView = null;
        bottomShadow = null;
        progressBar = null;
        pagerWrapper = null;
        noResultsView = null;
        retryLayout = null;
        viewInitialized = false;
        rootView = null;
        scrollWrapper = null;
        filterButton = null;
        filtersDrawer = null;
        filtersLayout = null;
        filtersRecyclerView = null;
        filterAdapter = null;
        appliedFiltersLayout = null;
        appliedFiltersRecyclerView = null;
        closeFiltersButton = null;
        filtersLayer = null;

        if (products != null) {
            products.clear();
        }

        selectedFilterValues.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is released on detach, so callbacks that run after this must check it for
        // null.
        listener = null;

        // Clear the child fragment manager
        try {
            // Clears the platform Fragment's private child fragment manager field by reflection;
            // if the field is missing or not writable the detach fails with a RuntimeException.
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
    public void onResume() {
        super.onResume();

        // When the refresh flag is on and the current promotion has not expired, the current page
        // is reloaded with the progress bar on every resume.
        if(FeatureFlags.refreshOnResume && !PromotionService.getInstance(getActivity()).isExpired()) {
            requestPage(currentPage, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Prefers the state captured in onDestroyView, because after that the views saveState
        // reads are gone; a null result (saving disabled) stores nothing.
        Bundle savedStateBundle = savedState != null ? savedState : saveState();

        if (savedStateBundle != null) {
            outState.putBundle("SFS", savedStateBundle);
        }

        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listener.onFragmentStarted("SEARCH");

        // Computed before savedState is cleared below; in-memory state from a destroyed view takes
        // priority over the system Bundle.
        final boolean fromSavedState = savedState != null || (savedInstanceState != null && savedInstanceState.containsKey("SFS"));

        // Restore from state
        if(savedState != null) {
            restoreState(savedState);
        } else if(savedInstanceState != null && savedInstanceState.containsKey("SFS")) {
            restoreState(savedInstanceState.getBundle("SFS"));
        }

        savedState = null;

        if (!viewInitialized) {
            viewInitialized = true;
            setupViews(fromSavedState);
        }

        pagerView.setVisibility(View.VISIBLE);
        bottomShadow.setVisibility(View.VISIBLE);
        viewReady = true;

        // After a restore the pager and filter drawer are rebuilt from the restored fields,
        // because the search started in setupViews is told not to reload filters.
        if (fromSavedState) {
            setTotalPages(totalPages, currentPage);
            applySelectedFilters(appliedFilters);
        }

        // With a discount applied, full-text searches hide the breadcrumb and title the page with
        // the query.
        if (StoreConfig.getComponent().isDiscountApplied() && isFullTextSearch() && getView() != null) {
            final TextView breadcrumbText = getView().findViewById(R.id.breadcrumb_text);
            breadcrumbText.setVisibility(View.GONE);

            final TextView pageTitle = getView().findViewById(R.id.pageTitle);
            pageTitle.setText(getString(R.string.resultsFor, searchParams.getQuery()));
        }
    }

    /**
     * The query argument is unused here; subclasses can override this to show it.
     */
    protected void showNoResults(final String query) {
        AppUtils.showView(noResultsView);
    }

    protected void showResults() {
        AppUtils.showView(pagerView);
        AppUtils.showView(bottomShadow);
    }

    private Bundle saveState() {

        // Returns null while saving is disabled, so callers must accept a missing Bundle.
        if (savedStateDisabled) {
            return null;
        }

        Bundle savedStateBundle = new Bundle();
        savedStateBundle.putInt("SFS_SCP", currentPage);
        savedStateBundle.putInt("SFS_TP", totalPages);
        savedStateBundle.putBoolean("SFS_LSP", showPagerLoading);
        savedStateBundle.putString("SFS_SU", new Gson().toJson(searchUrl));
        savedStateBundle.putString("SFS_SFL", new Gson().toJson(selectedFilterValues));
        savedStateBundle.putString("SFS_FL", new Gson().toJson(filterAdapter.getFilters()));
        savedStateBundle.putInt("SFS_ST", scrollWrapper.getScrollY());

        return savedStateBundle;
    }

    /**
     * Pages are 1-based, adapter positions 0-based. When the page's item is on screen its left
     * edge is used; otherwise the offset assumes equal item widths. For example, page 5 with items
     * 100 px wide and 8 px margins on each side gives 4 × 116 = 464 px; a 360 px strip has centre
     * 180, so it scrolls by 464 − 180 + 50 = 334 px.
     */
    private void scrollPagerToPage(final int page) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) pagerRecyclerView.getLayoutManager();

        if (layoutManager == null) {
            return;
        }

        // Attempt to get target item
        View itemView = layoutManager.findViewByPosition(page - 1);
        int firstItemOffset;

        if (itemView != null) {
            firstItemOffset = itemView.getLeft();
        } else {
            // Calculate offset based on first visible item instead
            itemView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            // With no visible item the strip has not been laid out, so the scroll is skipped.
            if (itemView == null) {
                return;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            firstItemOffset = (page - 1) * (itemView.getWidth() + params.leftMargin + params.rightMargin);
        }

        int targetCenter = pagerRecyclerView.getWidth() / 2;
        int targetWidth = itemView.getWidth();
        int scrollX = firstItemOffset - targetCenter + targetWidth / 2;

        pagerRecyclerView.smoothScrollBy(scrollX, 0);
    }

    protected void applyFilters() {
        closeFilters();

        // When every applied filter can combine, the search is rerun in place from page 1.
        // Otherwise the host opens a new page: a category page (with no category for
        // ALL_CATEGORIES) built from the selected values, new query params for full-text search,
        // or a query page for other types.
        if (appliedFilterAdapter.allCanCombine()) {
            currentPage = 1;
            executeSearch(currentPage, true, false);
        } else {
            switch (searchType) {
                case CATEGORY:
                case ALL_CATEGORIES:
                case CATEGORY_FULL_TEXT_QUERY:
                    listener.showCategoryPage(searchType == SearchType.ALL_CATEGORIES ? null : category,
                            null, VtexApi.buildPath(selectedFilterValues), searchType);
                    break;
                case FULL_TEXT_QUERY:
                    listener.applyQueryParams(new SearchQueryParams(VtexApi.buildPath(selectedFilterValues)));
                    break;
                default:
                    listener.showQueryPage(new SearchQueryParams(searchParams, selectedFilterValues), title, searchType);
                    break;
            }
        }
    }

    protected void closeFilters() {
        filtersOpen = false;
        animateFiltersDrawer(3, 6);
    }

    /**
     * totalPages is stored even when the view is not ready so saveState and a later restore keep
     * it; the pager itself is only updated while the view is ready.
     */
    private void setTotalPages(final int pages, final int currentPage) {
        totalPages = pages;

        if (!viewReady) {
            return;
        }

        runOnUiThreadSafely(() -> updatePagerState(pages, currentPage));
    }

    /**
     * Only category-type searches need the category tree. A custom category loads its tree
     * asynchronously and builds the title on the UI thread when it arrives, or with null on error.
     * Others use the cached tree, falling back to stored categories. Other types are built at once
     * with null.
     */
    protected void loadBreadcrumbCategories() {
        List<Category> categories = null;
        if (searchType == SearchType.CATEGORY || searchType == SearchType.ALL_CATEGORIES || searchType == SearchType.CATEGORY_FULL_TEXT_QUERY) {
            // A custom category's breadcrumb is found in the custom category tree.
            if (category instanceof CustomCategory) {
                CustomCategoryCache.getInstance(getActivity()).load(new ResponseCallback<List<CustomCategory>>() {
                    @Override
                    public void onResponse(List<CustomCategory> list) {
                        runOnUiThreadSafely(() -> updateTitleAndBreadcrumb(list));
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThreadSafely(() -> updateTitleAndBreadcrumb(null));
                    }

                    @Override
                    public void onUnauthorized() {
                        onError(null);
                    }
                });
                return;
            }
            categories = CatalogState.getInstance().getCategories(false);
            if(categories == null) {
                categories = Category.restore(getActivity());
            }
        }
        updateTitleAndBreadcrumb(categories);
    }

    @Override
    public void onPageSelected(final int position) {
        setCurrentPage(position);
    }

    protected SearchQueryParams parseSearchParams(final String json) {
        return new Gson().fromJson(json, SearchQueryParams.class);
    }

    /**
     * Builds the page title and a coloured breadcrumb. When prices are formatted the breadcrumb
     * keeps original case and its parent entries are tappable links; otherwise text is upper-cased
     * and starts with a fixed lead-in in the "off" colour. The breadcrumb is only set when the
     * builder holds text.
     */
    protected void updateTitleAndBreadcrumb(final List<? extends Category> categories) {
        final Activity activity = getActivity();
        final TextView title = (TextView) getView().findViewById(R.id.pageTitle);
        final TextView breadcrumbText = (TextView) getView().findViewById(R.id.breadcrumb_text);
        final boolean formatPrice = StoreConfig.getComponent().isPriceFormatted();
        final int colorOff = getResources().getColor(R.color.breadcrumbOff);
        final int colorOn = getResources().getColor(R.color.breadcrumbOn);
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        String searchText = getResources().getString(R.string.breadcrumbSearch);

        if (formatPrice) {
            breadcrumbText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            searchText = searchText.toUpperCase();
            builder.append(getString(R.string.breadcrumb_beginning))
                    .append(" / ")
                    .setSpan(new ForegroundColorSpan(colorOff), 0,
                            builder.length(), 0);
        }

        switch (searchType) {
            case CATEGORY:
            case CATEGORY_FULL_TEXT_QUERY:
                if (category != null) {
                    title.setText(category.getName());

                    boolean hideIcon;

                    // A promotion category shows only its own name in the "on" colour instead of a
                    // parent trail.
                    if (category instanceof CustomCategory && ((CustomCategory) category).isPromotionCategory()) {
                        builder.append(Html.fromHtml(new StringBuilder("<font color='")
                                .append(String.valueOf(colorOn))
                                .append("'>")
                                .append(category.getName().toUpperCase())
                                .append("</font>").toString()));
                    } else {
                        // Each name in the chain is added with " / " between; only the last uses
                        // the "on" colour. With [A, B, C] in link mode the text is "A / B / C",
                        // and tapping B calls showSuggestions with "B" and [A].
                        final ArrayList<String> namedParents = category.buildBreadCrumb(categories);
                        final int count = namedParents.size();

                        for (int i = 0; i < count; i++) {
                            final List<String> parentCategories = namedParents.subList(0, i);
                            final String categoryName = formatPrice ? namedParents.get(i) : namedParents.get(i).toUpperCase();
                            final boolean selected = i + 1 == count;

                            if (i > 0) {
                                builder.append(" / ");
                            }

                            builder.append(categoryName)
                                    .setSpan(new ForegroundColorSpan(selected ? colorOn : colorOff), builder.length() - categoryName.length(), builder.length(), 0);

                            if (formatPrice && !selected) {
                                builder.setSpan(new NoUnderlineSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        listener.showSuggestions(categoryName, parentCategories);
                                    }
                                }, builder.length() - categoryName.length(), builder.length(), 0);
                            }
                        }
                    }

                    // The title's icon is hidden when there are no children or in full-text mode;
                    // a custom category uses only its own child count and always lists its custom
                    // children.
                    hideIcon = category.getChildrenSize() == 0 || isFullTextSearch();

                    // Show subcategories, special case for full text search do not show subcategories
                    if (category instanceof CustomCategory) {
                        final CustomCategory customCategory = (CustomCategory) category;
                        hideIcon = customCategory.getChildrenSize() == 0;
                        addCategoryLinks(customCategory.getCustomChildren(), activity, getView(), listener, true);
                    } else if (!isFullTextSearch()) {
                        addCategoryLinks(category.getChildren(), activity, getView(), listener, true);
                    }

                    if(hideIcon) {
                        title.setCompoundDrawables(null, null, null, null);
                    }
                }

                break;
            case ALL_CATEGORIES:
                builder.append(searchText).setSpan(new ForegroundColorSpan(colorOn),
                        builder.length() - searchText.length(), builder.length(), 0);
                title.setText(this.title);
                addCategoryLinks(categories, activity, getView(), listener, true);
                break;
            case COLLECTION:
                // Collections show the title in the "on" colour with no icon; ALL_CATEGORIES and
                // query types instead show the search label and, for ALL_CATEGORIES, links for the
                // full tree.
                title.setCompoundDrawables(null, null, null, null);
                title.setText(this.title);
                String collectionName = formatPrice ? this.title : this.title.toUpperCase();
                builder.append(collectionName)
                        .setSpan(new ForegroundColorSpan(colorOn), builder.length() - this.title.toUpperCase().length(),
                                builder.length(), 0);
                break;
            case QUERY:
            case FULL_TEXT_QUERY:
                title.setCompoundDrawables(null, null, null, null);
                if (AppUtils.isBlank(this.title)) {
                    title.setText(getResources().getString(R.string.searchResults));
                } else {
                    title.setText(getResources().getString(R.string.resultsFor, this.title));
                }
                builder.append(searchText).setSpan(new ForegroundColorSpan(colorOn),
                        builder.length() - searchText.length(), builder.length(), 0);
                break;
            default:
                // Any other type clears the lead-in so the breadcrumb text is left unchanged.
                builder.delete(0, builder.toString().length());
                break;
        }

        if (builder.length() != 0) {
            breadcrumbText.setText(builder, TextView.BufferType.SPANNABLE);
        }
    }

    private void scrollToTop() {
        if (scrollWrapper != null) {
            scrollWrapper.smoothScrollTo(0,0);
        }
    }
}
