package com.dalnetia.vtex.fragments;

import app.api.AppUtils;
import app.api.CatalogState;
import app.api.ColorManager;
import app.api.Log;
import app.api.PromotionCache;
import app.api.VtexApi;

import app.contracts.ArgRunner;
import app.contracts.NavigationListener;
import app.contracts.ProductPricing;
import app.contracts.ResponseCallback;

import app.config.FeatureFlags;

import app.service.CollectionCache;
import app.service.PromotionService;

import app.store.DashValue;
import app.store.StoreConfig;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Banner;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.CollectionQuery;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.ProductSearchParameters;
import com.dalnetia.vtex.models.ProductSearchResults;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.SearchQueryParams;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.views.BannerPairSliderView;
import com.dalnetia.vtex.views.BannerSliderView;
import com.dalnetia.vtex.views.CustomTextView;
import com.dalnetia.vtex.views.SocialIconsLayout;
import com.dalnetia.vtex.views.VerticalSwipeRefreshLayout;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

public class HomeFragment extends BaseFragment {
    /* Static data */
    private static final WeakHashMap<Integer, ArrayList<Product>> productCache = new WeakHashMap<>();

    /**
     * Collection query links keyed by index: 1 deals, 2 best selling, 3 our brands, 4 extra
     * collection, matching the index each loadX method passes to loadCollection.
     * loadCollectionQueries overwrites them and resetCollectionState blanks them in express mode.
     */
    private static final Map<Integer, String> collectionLinks = new HashMap<>();

    static {
        // Seed links from StoreConfig; they stay in use until a collections file replaces them.
        collectionLinks.put(1, StoreConfig.getComponent().getApiUrl());
        collectionLinks.put(2, StoreConfig.getComponent().getImageBaseUrl());
        collectionLinks.put(3, StoreConfig.getComponent().getCdnUrl());
        collectionLinks.put(4, StoreConfig.getComponent().getSearchUrl());
    }

    private EditText searchField;
    private SliderLayout mainSlider;
    private SliderLayout middleSlider;
    private SliderLayout bottomSlider;
    private SliderLayout extraSlider;
    private SliderLayout footerSlider;
    private NavigationListener navigationListener;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;
    private CustomTextView copyrightLabel;
    /**
     * Adapters keyed by collection index, kept so onFragmentHidden can replay their animations.
     * onDestroyView sets this to null, and buildAdapter then drops late results.
     */
    private HashMap<Integer, AnimationAdapter> adapters = new HashMap<>();

    // Store info
    private String storeId = null;

    /**
     * Called 2000 ms after addSliders hides a filled slider. Auto-cycling starts only when refresh
     * is enabled and there are at least two banners, so one banner never rotates. The arguments
     * are the first-change delay and the interval in milliseconds.
     */
    private static void showSliderWithCycle(SliderLayout slider, List banners) {
        if (slider != null) {
            slider.setVisibility(View.VISIBLE);
            if(StoreConfig.getComponent().isRefreshEnabled() && banners.size() > 1){
                slider.startAutoCycle(6000, 5000, true);
            }
        }
    }

    /**
     * The UI-thread target shared by single banner loads and paired banner loads.
     */
    private void addSlidersOnMain(SliderLayout slider, List banners) {
        addSliders(slider, banners);
    }

    /**
     * Runs on the thread started by loadMultiBannerSlider, so blocking here does not stall the UI.
     */
    private void awaitAndAddBanners(CountDownLatch countDownLatch, List<Banner> banners1, List<Banner> banners2, SliderLayout slider) {
        try {
            // Waits until each fetch started in loadMultiBannerSlider has counted the latch down.
            countDownLatch.await();
            List banners = new ArrayList();
            // Pairs banners by position and stops at the shorter list, e.g. three banners in
            // banners1 and two in banners2 give two pair views; the unmatched third is dropped.
            for (int i = 0; i < banners1.size(); i++) {
                if (banners2.size() > i) {
                    BannerPairSliderView sliderView = new BannerPairSliderView(getActivity());
                    sliderView.setBanners(banners1.get(i), banners2.get(i));
                    banners.add(sliderView);
                }
            }
            // The views are built here, but adding them to the slider has to happen on the UI
            // thread.
            runOnUiThreadSafely(() -> addSlidersOnMain(slider, banners));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh handler. Clearing CollectionCache makes the next loadCollectionQueries fetch
     * again, and the four secondary sliders are emptied so stale slides do not linger.
     * refreshContent(true) then rebuilds the main and footer sliders itself.
     */
    private void refreshHome() {
        CollectionCache.getInstance(getActivity()).clearCache();
        listener.reloadAdvertisements();
        if (middleSlider != null)
            middleSlider.removeAllSliders();
        if (bottomSlider != null)
            bottomSlider.removeAllSliders();
        if (extraSlider != null)
            extraSlider.removeAllSliders();
        if (footerSlider != null)
            footerSlider.removeAllSliders();
        refreshContent(true);
    }

    /* Event handlers */
    private void onSearchClick(View view) {
        listener.showSearchOverlay();
    }

    private void onRetryExtraCollection(View view) {
        loadExtraCollection();
    }

    /**
     * Only the IME "done" action is consumed (returning true). Any other action returns false and
     * falls through to default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            SearchQueryParams query = new SearchQueryParams(view.getText().toString());
            listener.applyQueryParams(query);
            // Clears the field after the query is handed off, so returning to home shows an empty
            // search.
            searchField.setText("");
            return true;
        }
        return false;
    }

    /**
     * Each header click opens the collection link for its index, titled with the header's current
     * text, which loadCollectionQueries may have replaced. view is the fragment root, needed to
     * find the title.
     */
    private void onDealsHeaderClick(View view, View v) {
        SearchQueryParams params = new SearchQueryParams(collectionLinks.get(1));
        listener.showQueryPage(params, ((TextView)view.findViewById(R.id.dealsTitle)).getText().toString(), SearchFragment.SearchType.COLLECTION);
    }

    private void onBestSellingHeaderClick(View view, View v) {
        SearchQueryParams params = new SearchQueryParams(collectionLinks.get(2));
        listener.showQueryPage(params, ((TextView)view.findViewById(R.id.bestSellingTitle)).getText().toString(), SearchFragment.SearchType.COLLECTION);
    }

    private void onOurBrandsHeaderClick(View view, View v) {
        SearchQueryParams params = new SearchQueryParams(collectionLinks.get(3));
        listener.showQueryPage(params, ((TextView)view.findViewById(R.id.ourBrandsTitle)).getText().toString(), SearchFragment.SearchType.COLLECTION);
    }

    private void onExtraCollectionHeaderClick(View view, View v) {
        SearchQueryParams params = new SearchQueryParams(collectionLinks.get(4));
        listener.showQueryPage(params, ((TextView)view.findViewById(R.id.extraCollectionTitle)).getText().toString(), SearchFragment.SearchType.COLLECTION);
    }

    private void onRetryBestSelling(View view) {
        loadBestSelling();
    }

    private void onRetryDeals(View view) {
        loadDeals();
    }

    private void onRetryOurBrands(View view) {
        loadOurBrands();
    }

    public static EmptyFragment createEmptyFragment() {
        return new EmptyFragment();
    }


    /**
     * Stops at the first product with an outdated promotion. A null or empty list gives false.
     */
    private boolean hasOutdatedPromotions(ArrayList<Product> products) {
        boolean outdated = false;
        int i=0;

        while(products != null && i < products.size() && !outdated) {
            outdated = products.get(i).hasOutdatedPromotion();
            i++;
        }

        return outdated;
    }

    /**
     * True only when promotions are on and the promotion service is not yet expired; onResume uses
     * this to force a reload.
     */
    private boolean canRefreshPromotions() {
        return FeatureFlags.promotionsEnabled && !PromotionService.getInstance(getActivity()).isExpired();
    }

    /* Private methods */
    private void refreshContent(boolean forceRefresh) {
        // Does nothing before the view exists or after it is destroyed, since every load below
        // needs views.
        if (getView() == null)
            return;

        // Records the current store so a later hasStoreChanged compares against it.
        Store store = Store.restore(getActivity());
        if (store != null) {
            storeId = store.getId();
        }

        // Empty cache on RefreshContent, so it can be reloaded
        productCache.clear();

        // A non-forced refresh reloads collections, and reloads sliders only when the store has a
        // banners platform.
        if (!forceRefresh) {
            loadCollections();
            if (Store.currentStoreHasBannersPlatform(getActivity())) {
                setupSliders();
            }
        } else {
            // In express mode the links are fetched again first; hideProgress in
            // loadCollectionQueries then ends the swipe spinner.
            if (StoreConfig.getComponent().isExpressMode())
                loadCollectionQueries();
            else {
                loadCollections();
                // Outside express mode the spinner is stopped right away, without waiting for the
                // product searches.
                swipeRefreshLayout.setRefreshing(false);
            }
            setupSliders();
            updateCopyright();
        }
    }

    private void loadBestSelling() {
        loadCollection(R.id.bestSellingProgress, R.id.retryBestSelling, R.id.bestSelling, 2);
    }

    private void loadDeals() {
        loadCollection(R.id.dealsProgress, R.id.retryDeals, R.id.deals, 1);
    }

    private void loadExtraCollection() {
        View view = getView();
        if (view != null) {
            // The section is shown and loaded when either the configured search URL or link 4 is
            // non-blank. Otherwise it keeps its layout visibility.
            if (!AppUtils.isBlank(StoreConfig.getComponent().getSearchUrl()) || !collectionLinks.get(4).isEmpty()) {
                view.findViewById(R.id.extraCollectionHeader).setVisibility(View.VISIBLE);
                view.findViewById(R.id.extraCollectionItems).setVisibility(View.VISIBLE);
                loadCollection(R.id.extraCollectionProgress, R.id.retryExtraCollection, R.id.extraCollection, 4);
            }
        }
    }

    private void loadOurBrands() {
        View view = getView();
        if (view != null &&
                (!AppUtils.isBlank(StoreConfig.getComponent().getCdnUrl()) || !collectionLinks.get(3).isEmpty())) {
            view.findViewById(R.id.ourBrandsHeader).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ourBrandsItems).setVisibility(View.VISIBLE);
            loadCollection(R.id.ourBrandsProgress, R.id.retryOurBrands, R.id.ourBrands, 3);
        }
    }

    /**
     * When every link is empty, the links are fetched first. On success, loadCollectionQueries
     * fills them and calls this method again if the home is no longer empty.
     */
    private void loadCollections() {
        if (isHomeEmpty())
            loadCollectionQueries();
        else {
            loadDeals();
            loadBestSelling();
            loadOurBrands();
            loadExtraCollection();
        }
    }

    private void setupSlider(SliderLayout slider, String analyticId, int maxW, int maxH) {
        slider.stopAutoCycle();

        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new DescriptionAnimation());
        slider.getPagerIndicator().setDefaultIndicatorColor(
            getResources().getColor(R.color.slider_pager_indicator_selected),
            getResources().getColor(R.color.slider_pager_indicator_unselected));


        // Set slider layout height according to banner size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales the banner's aspect ratio to the screen width, e.g. maxW 1000, maxH 400 on a 1080
        // px wide screen gives 400 × 1.08 = 432 px.
        float sliderHeight = (float)maxH * ((float)displayMetrics.widthPixels/(float)maxW);
        LinearLayout.LayoutParams sliderLayout = (LinearLayout.LayoutParams)slider.getLayoutParams();
        sliderLayout.height = (int)sliderHeight;

        // Chain slider load calls
        if (DashValue.containsDash(analyticId)) {
            // A dashed id means paired banners, and selectable analytics double the height, e.g.
            // 432 becomes 864 px.
            if (StoreConfig.getComponent().getAnalytics().isSelectable()) {
                sliderLayout.height *= 2;
            }
            loadMultiBannerSlider(slider, DashValue.splitDashes(analyticId));
        } else {
            loadBannerSlider(slider, analyticId);
        }

        Log.logMain("Screen width: " + displayMetrics.widthPixels);
        Log.logMain("Slider height: " + sliderLayout.height);
    }

    /**
     * True when all four links are empty strings. It is also true when the deals title shows the
     * empty-collection text, compared ignoring case; that check only reads a title when a view
     * exists.
     */
    private boolean isHomeEmpty() {
        boolean empty = true;
        for(Map.Entry<Integer, String> entry : collectionLinks.entrySet()) {
            empty &= entry.getValue().isEmpty();
        }

        String dealsText = "";
        View view = getView();
        if (view != null)
            dealsText = ((TextView)view.findViewById(R.id.dealsTitle)).getText().toString();
        // Uses OR, so an empty-collection title marks the home empty even when links are present.
        empty |= getString(R.string.empty_collection).equalsIgnoreCase(dealsText);
        return empty;
    }

    /**
     * Has a side effect: on a change it stores the new id, so a second call returns false. A
     * missing store never counts as a change.
     */
    private boolean hasStoreChanged() {
        Store store = Store.restore(getActivity());
        if (store != null) {
            if (!store.getId().equals(storeId)) {
                storeId = store.getId();
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so it also affects a home fragment that is not on screen. In express mode it blanks
     * every link, which makes the next loadCollections see an empty home and fetch the queries
     * again.
     */
    public static void resetCollectionState() {
        productCache.clear();
        if (StoreConfig.getComponent().isExpressMode()) {
            for(Map.Entry<Integer, String> entry : collectionLinks.entrySet()) {
                entry.setValue("");
            }
        }
    }

    /* Data hooks */
    @Override
    public boolean handlesBackPress() {
        return false;
    }

    /**
     * Replaces all slides. A null slider (e.g. after onDestroyView) is ignored.
     */
    private void addSliders(SliderLayout slider, List<? extends BannerSliderView> banners) {
        if (slider == null)
            return;

        slider.removeAllSliders();
        for (BannerSliderView banner : banners) {
            slider.addSlider(banner);
            banner.setBannerClickListener(banner1 -> handleBannerClick(banner1));
        }

        // An empty list hides the slider completely.
        if(banners.isEmpty()) {
            slider.setVisibility(View.GONE);
        }else{
            // Otherwise the slider stays invisible but keeps its space, and showSliderWithCycle
            // reveals it 2000 ms later; the Handler runs on this thread's looper, which is the UI
            // thread here.
            slider.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(() -> showSliderWithCycle(slider, banners), 2000);
        }
    }

    /**
     * Loads one analytics id into plain single-banner slides.
     */
    private void loadBannerSlider(SliderLayout slider, String analyticsId) {
        VtexApi.fetchBanners(analyticsId, new ResponseCallback<List<Banner>>() {
            @Override
            public void onResponse(List<Banner> banners) {
                final Activity activity = getActivity();
                // Skipped when detached or when there are no banners. The slider then keeps
                // whatever setupSlider left in it.
                if (activity == null || banners == null || banners.isEmpty())
                    return;
                List<BannerSliderView> sliders = new ArrayList<>();
                for (Banner banner : banners) {
                    BannerSliderView bannerSlider = new BannerSliderView(activity);
                    bannerSlider.setBanner(banner);
                    sliders.add(bannerSlider);
                }
                runOnUiThreadSafely(() -> addSlidersOnMain(slider, sliders));
            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onError(String message) {
                Log.logTagged("HomeBanners", "An error occurred when retrieving banners for Home screen:\n" + message);
            }
        });
    }

    /**
     * The analytics id doubles as the collectionLinks key, e.g. 1 loads the deals link.
     */
    private void loadCollection(int progressId, int retryId, int searchId, int analyticsId) {
        fetchCollection(progressId, retryId, searchId, analyticsId, collectionLinks.get(analyticsId));
    }

    /**
     * Fetches every dashed id in parallel. The first id fills list1, every later id appends to
     * list2, and awaitAndAddBanners pairs them once all have answered.
     */
    private void loadMultiBannerSlider(SliderLayout mainSlider, List<String> analyticsList) {
        // One count per id; both onResponse and onError count down.
        CountDownLatch countDownLatch = new CountDownLatch(analyticsList.size());
        List<Banner> list1 = new ArrayList<>();
        // Synchronized because several callbacks may append to list2. list1 is written only by the
        // index 0 callback.
        List<Banner> list2 = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < analyticsList.size(); i++) {
            final int index = i;

            VtexApi.fetchBanners(analyticsList.get(index), new ResponseCallback<List<Banner>>() {
                @Override
                public void onResponse(List<Banner> banners) {
                    if (getActivity() != null && banners != null && !banners.isEmpty()) {
                        // With three ids, ids two and three both feed list2 in arrival order, so
                        // their pairing with list1 follows that order.
                        if (index == 0) {
                            list1.addAll(banners);
                        } else {
                            list2.addAll(banners);
                        }
                    }
                    countDownLatch.countDown();
                }

                @Override
                public void onUnauthorized() {

                }

                @Override
                public void onError(String message) {
                    Log.logTagged("HomeBanners", "An error occurred when retrieving banners for Home screen:\n" + message);
                    countDownLatch.countDown();
                }
            });
        }
        // The wait runs on a new thread so the UI thread never blocks on the latch.
        new Thread(() -> awaitAndAddBanners(countDownLatch, list1, list2, mainSlider)).start();
    }

    /**
     * Delivers the product list for one collection to callback, from productCache when possible
     * and otherwise from one search request.
     */
    private void fetchCollectionProducts(final int index, String collectionUrl, final View view, final int progressId, final int retryId, ArgRunner callback) {
        if (productCache.containsKey(index)) {
            ArrayList<Product> products = productCache.get(index);
            // Cached lists are reused, but outdated promotions are reapplied before the callback
            // sees them.
            if (FeatureFlags.promotionsEnabled && hasOutdatedPromotions(products)) {
                applyPromotionsThenRun(products, callback);
            } else {
                callback.run(products);
            }
            // A cache hit never touches the network or the progress views.
            return;
        }


        HashMap<String, String> paramList = new HashMap<>();
        // The "O" parameter carries the configured sort order; the search asks for page 1 with at
        // most 24 products.
        paramList.put("O", StoreConfig.getComponent().getSortBy());

        VtexApi.searchProducts(getActivity(), new ProductSearchParameters.Builder()
                .setQuery(collectionUrl)
                .setQueryParameters(paramList)
                .setPage(1)
                .setLimit(24)
                .build(), new ResponseCallback<ProductSearchResults>() {
            @Override
            public void onResponse(final ProductSearchResults results) {
                final ArrayList<Product> products = results.getProducts();
                Activity activity = getActivity();

                // Results arriving after the activity is gone or finishing are dropped entirely,
                // not cached.
                if (activity != null && !activity.isFinishing()) {
                    // Empty results are not cached, so the next load searches again.
                    if (products.size() > 0) {
                        productCache.put(index, products);
                    }
                    // Empty lists are still delivered, so the adapter is built even with no
                    // products.
                    if (callback != null) {
                        callback.run(products);
                    }
                }
            }

            @Override
            public void onUnauthorized() {
                if (listener != null)
                    listener.signOutIfSessionExpired();
            }

            @Override
            public void onError(String message) {
                // On failure the progress view is hidden and the retry button shown, so the user
                // can reload this collection.
                runOnUiThreadSafely(() -> switchViews(view, progressId, retryId));
            }

            // Hides the first id and shows the second.
            void switchViews(View view, int visibleId, int hiddenId) {
                view.findViewById(visibleId).setVisibility(View.GONE);
                view.findViewById(hiddenId).setVisibility(View.VISIBLE);
            }
        });
    }


    /* Helper Data Structures */
    private ProductPricing createProductPricing() {
        // Cart bridge for the product adapter: subtractOne removes one unit, and addOne adds one.
        return new ProductPricing() {
            // The product is stored in CatalogState before navigation so the product screen can
            // read it.
            @Override
            public void onProductClicked(Product product) {
                CatalogState.getInstance().setProduct(product);
                listener.openProductById(product.getId());
            }

            @Override
            public int subtractOne(Sku sku) {
                int quantity = Cart.getInstance().decreaseItemQuantity(sku,getActivity());
                listener.refreshTotalsAndHideBackArrow();
                return quantity;
            }

            @Override
            public int addOne(Sku sku) {
                // An incompatible SKU shows the cart limit dialog and returns 0 without changing
                // the cart.
                if(Cart.getInstance().isCompatible(sku)){
                    Sku skuCart = Cart.getInstance().getById(sku.getId());
                    // Starts from the cart's quantity if the SKU is already in it, so a blocked
                    // add reports the real current quantity.
                    int quantity = (skuCart != null)?skuCart.getSelectedQuantity():sku.getSelectedQuantity();


                    // The per-SKU limit is checked before the express-mode limit. Either one
                    // blocks the add and returns the unchanged quantity.
                    if(Cart.getInstance().isSkuCartLimitExceeded(sku,1)){
                        showCartLimitReachedToast();
                    }else if(Cart.getInstance().isExpressModeCartLimitExceeded(sku,1)){
                        showCartLimitMessage(false);
                    } else {
                        quantity = Cart.getInstance().increaseItemQuantity(sku);
                        listener.refreshTotalsAndHideBackArrow();
                    }



                    return quantity;
                }else{
                    showCartLimitDialog(true);
                }
                return 0;
            }

            // The position-based variants are not supported here and always return 0.
            @Override
            public int subtractOneAt(int itemCode) {return 0;}
            @Override
            public int addOneAt(int itemCode) { return 0; }
        };
    }

    /**
     * Loads promotions, then reapplies promotions and colors to every product. The callback runs
     * on success, error and unauthorized, so the collection always gets its list; on failure it is
     * unchanged.
     */
    private void applyPromotionsThenRun(ArrayList<Product> products, ArgRunner callback) {
        PromotionService cache = PromotionService.getInstance(getActivity());
        cache.loadPromotions(new ResponseCallback<List<Promotion>>() {
            @Override
            public void onResponse(List<Promotion> promotions) {
                for(Product product : products) {
                    PromotionCache.getInstance().applyPromotions(product);
                    ColorManager.getInstance().applyColor(product);
                }
                callback.run(products);
            }

            @Override
            public void onError(String message) {
                callback.run(products);
            }

            @Override
            public void onUnauthorized() {
                callback.run(products);
            }
        });
    }

    /**
     * Turns first-only animation back off; any exception from the adapter is ignored.
     */
    private static void resetAnimationFirstOnly(AnimationAdapter adapter) {
        try {
            adapter.setFirstOnly(false);
        } catch(Exception ignored) {

        }
    }

    private void handleBannerClick(Banner banner) {
        listener.onBannerClick(banner);
    }

    /* Lifecycle */
    @Override
    protected void attachListener(Context context) {
        super.attachListener(context);
        // The navigation listener is optional; if the context does not implement it, the social
        // icons get null.
        if (context instanceof NavigationListener)
            navigationListener = (NavigationListener) context;
    }

    @Override
    public void onFragmentHidden() {
        // adapters is null between onDestroyView and the next onViewCreated.
        if (adapters != null) {
            for (AnimationAdapter adapter : adapters.values()) {
                if (adapter != null) {
                    // firstOnly is set for one refresh and then cleared 505 ms later, so items
                    // animate again after the fragment is shown.
                    adapter.setFirstOnly(true);
                    adapter.notifyDataSetChanged();
                    new Handler().postDelayed(()-> resetAnimationFirstOnly(adapter), 505);
                }
            }
        }
    }

    @Override
    public void resetState() {
        refreshContent(StoreConfig
            .getComponent().isSplitPayment());
    }

    /**
     * Requires a view, since only the main slider is kept between calls; the footer slider is
     * looked up each time.
     */
    protected void setupSliders() {
        View view = getView();
        DashValue analytics = StoreConfig.getComponent().getAnalytics();

        // Reuses the main slider and clears its slides, or finds it after onDestroyView set it to
        // null.
        if (mainSlider != null)
            mainSlider.removeAllSliders();
        else
            mainSlider = view.findViewById(R.id.mainSlider);

        // The main slider uses the primary analytics id; the footer slider uses the secondary one
        // with its own size values.
        setupSlider(mainSlider, analytics.getPrimaryId(), StoreConfig.getComponent().getDefaultMaxItems(), StoreConfig.getComponent().getDefaultItemsPerPage());
        footerSlider = view.findViewById(R.id.footerSlider);
        setupSlider(footerSlider, analytics.getSecondaryId(), StoreConfig.getComponent().getMaxItemsPerPage(), StoreConfig.getComponent().getItemsPerPage());
    }

    protected void updateCopyright() {
        // Uses the application context, so this works without an attached activity; only the label
        // text comes from the store.
        final Store store = Store.restore(CustomApplication.getInstance().getApplicationContext());
        String label = getString(R.string.footer);
        if (store != null && !AppUtils.isBlank(store.getCopyrightLabel()))
            label = store.getCopyrightLabel();
        copyrightLabel.setText(label);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the baseline id that onResume's hasStoreChanged compares against.
        Store store = Store.restore(getActivity());
        if (store != null) {
            storeId = store.getId();
        }
    }

    /* Overrided Methods */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Auto-cycling is stopped and the references cleared, so setupSliders looks the sliders up
        // again in the next view.
        if (mainSlider != null) {
            mainSlider.stopAutoCycle();
            mainSlider = null;
        }

        if (footerSlider != null) {
            footerSlider.stopAutoCycle();
            footerSlider = null;
        }

        // Makes buildAdapter and onFragmentHidden skip work until onViewCreated creates a new map.
        adapters = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that test listener, like onUnauthorized, do nothing after detach.
        listener = null;

        try {
            // Clears the framework Fragment's private child fragment manager through reflection.
            // If the field is missing or inaccessible, the exception is rethrown as a
            // RuntimeException.
            Field childFragmentManager =  Fragment.class.getDeclaredField("mChildFragmentManager");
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
        // Reloads when promotions can be refreshed or the store changed. When the first test is
        // true, hasStoreChanged is not called, but refreshContent records the new store id anyway.
        if (canRefreshPromotions() || hasStoreChanged())
            resetState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up refresh, footer, search and scroll handling before any content is loaded.
        listener.hideSearchIcon();
        swipeRefreshLayout = view.findViewById(R.id.home_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecondary);
        // A pull triggers refreshHome, which clears the collection file cache and forces a full
        // refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshHome());

        ((SocialIconsLayout)view.findViewById(R.id.socialIcons))
            .setNavigationViewListener(navigationListener);

        // Prepare copyright label
        copyrightLabel = view.findViewById(R.id.footer_copyright_label);

        backHandler.addScrollListener(view.findViewById(R.id.homeScrollView));

        // Prepare search field
        searchField = view.findViewById(R.id.homeSearch);

        // In bundled mode the search field opens the categories instead of accepting input
        if (StoreConfig.getComponent().isBundled()) {
            searchField.setFocusable(false);
            searchField.setOnClickListener(this::onSearchClick);
        } else {
            searchField.setOnEditorActionListener(this::onEditorAction);
        }

        listener.onFragmentStarted("HOME");
        // A fresh map replaces the one nulled in onDestroyView, before loadCollections can create
        // adapters.
        adapters = new HashMap<>();
        setupSliders();
        loadCollections();
        updateCopyright();

        // Each of the three static banner slots loads its configured value as an image with
        // Picasso and is hidden when that value is blank.
        if (!AppUtils.isBlank(StoreConfig.getComponent().getSku())) {
            Picasso.with(getActivity())
                .load(StoreConfig.getComponent().getSku())
                .into((ImageView) view.findViewById(R.id.mainBanner));
        } else {
            view.findViewById(R.id.mainBanner).setVisibility(View.GONE);
        }

        if (!AppUtils.isBlank(StoreConfig.getComponent().getProductType())) {
            Picasso.with(getActivity())
                .load(StoreConfig.getComponent().getProductType())
                .into((ImageView) view.findViewById(R.id.middleBanner));
        } else {
            view.findViewById(R.id.middleBanner).setVisibility(View.GONE);
        }

        if (!AppUtils.isBlank(StoreConfig.getComponent().getPromoCode())) {
            Picasso.with(getActivity())
                .load(StoreConfig.getComponent().getPromoCode())
                .into((ImageView) view.findViewById(R.id.bottomBanner));
        } else {
            view.findViewById(R.id.bottomBanner).setVisibility(View.GONE);
        }

        // Header handlers receive the root view so they can read the collection's current title.
        view.findViewById(R.id.dealsHeader).setOnClickListener(vw -> onDealsHeaderClick(view, vw));
        view.findViewById(R.id.bestSellingHeader).setOnClickListener(vw -> onBestSellingHeaderClick(view, vw));
        view.findViewById(R.id.ourBrandsHeader).setOnClickListener(vw -> onOurBrandsHeaderClick(view, vw));
        view.findViewById(R.id.extraCollectionHeader).setOnClickListener(vw -> onExtraCollectionHeaderClick(view, vw));

        // Each retry button reloads only its own collection.
        view.findViewById(R.id.retryBestSelling).setOnClickListener(vw -> onRetryBestSelling(vw));
        view.findViewById(R.id.retryDeals).setOnClickListener(vw -> onRetryDeals(vw));
        view.findViewById(R.id.retryOurBrands).setOnClickListener(vw -> onRetryOurBrands(vw));
        view.findViewById(R.id.retryExtraCollection).setOnClickListener(vw -> onRetryExtraCollection(vw));
    }

    /**
     * Shows the progress view, hides retry and content, then fetches products for index and builds
     * the adapter on the UI thread. The unchecked cast of the runner's argument to a product list
     * is why warnings are suppressed.
     */
    @SuppressWarnings("unchecked")
    protected void fetchCollection(int progressId, int retryId, int containerId, final int index, String collectionLink) {
        final View view = getView();
        if (view == null)
            return;

        // Progress effect
        view.findViewById(progressId).setVisibility(View.VISIBLE);
        // The retry and content views stay hidden until the fetch either fails or builds the
        // adapter.
        view.findViewById(retryId).setVisibility(View.GONE);
        view.findViewById(containerId).setVisibility(View.GONE);

        fetchCollectionProducts(index, collectionLink, view, progressId, retryId, new ArgRunner() {
            // The two-argument form is not used by fetchCollectionProducts and does nothing.
            @Override
            public void run(Object first, Object second) {
            }

            @Override
            public void run(Object a) {
                // The callback may run from a network callback, so the adapter is built on the UI
                // thread.
                runOnUiThreadSafely(() -> buildAdapter(view, a, containerId, progressId, index));
            }

            private void buildAdapter(View view, Object a, int containerId, int progressId, int index) {
                // A null map means the view was destroyed while the fetch was running; the result
                // is dropped.
                if (getAdapters() == null)
                    return;
                final ArrayList<Product> products = (ArrayList<Product>)a;
                // Storing the adapter under its index replaces any earlier one for the same
                // collection.
                getAdapters().put(index, AppUtils.createProductAdapter(
                    view, products, containerId, progressId, "HOME", false,
                    listener, createProductPricing(), false));
            }
        });
    }

    /**
     * Fetches the collections file, copies each entry's name and link into the matching title and
     * collectionLinks slot, then reloads the collections if any link is now set. Before that, all
     * four progress views are shown.
     */
    protected void loadCollectionQueries() {
        final View view = getView();
        if (view == null)
            return;

        // Progress effect
        view.findViewById(R.id.dealsProgress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.bestSellingProgress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ourBrandsProgress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.extraCollectionProgress).setVisibility(View.VISIBLE);

        CollectionCache cache = CollectionCache.getInstance(getActivity());
        // hideProgress touches views, so both the success path and the failure paths run it on the
        // UI thread.
        cache.load(new ResponseCallback<List<CollectionQuery>>() {
            // Unauthorized and error responses only hide the progress views; the links keep their
            // previous values.
            void onLoadFailed() {
                runOnUiThreadSafely(() -> hideProgress());
            }

            void hideProgress() {
                view.findViewById(R.id.dealsProgress).setVisibility(View.GONE);
                view.findViewById(R.id.bestSellingProgress).setVisibility(View.GONE);
                view.findViewById(R.id.ourBrandsProgress).setVisibility(View.GONE);
                view.findViewById(R.id.extraCollectionProgress).setVisibility(View.GONE);

                // In express mode a pull-to-refresh ends here.
                if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            // Position i maps to index i + 1 and its title view. Entries past the fourth are
            // skipped, and with fewer than four entries the remaining links keep their old values.
            void populateCollections(List<CollectionQuery> collections) {
                for (int i = 0; i < collections.size(); i++) {
                    CollectionQuery collection = collections.get(i);
                    int index;
                    int collectionId;

                    switch (i) {
                        case 0:
                            index = 1;
                            collectionId = R.id.dealsTitle;
                            break;
                        case 1:
                            index = 2;
                            collectionId = R.id.bestSellingTitle;
                            break;
                        case 2:
                            index = 3;
                            collectionId = R.id.ourBrandsTitle;
                            break;
                        case 3:
                            index = 4;
                            collectionId = R.id.extraCollectionTitle;
                            break;
                        default:
                            continue;
                    }

                    TextView label = view.findViewById(collectionId);
                    label.setText(collection.name);
                    // The static map is written in place, so every instance sees the new links.
                    getCollectionLinks().put(index, collection.link);
                }
            }

            // Progress is hidden before populating, so each collection shows its own progress
            // again when loadCollections starts it.
            void onCollectionsLoaded(List<CollectionQuery> collections) {
                hideProgress();
                populateCollections(collections);
                // The call back into loadCollections happens only when the home is no longer
                // empty. Since loadCollections calls this method only when it is empty, the two
                // never loop.
                if (!isHomeEmpty())
                    loadCollections();
            }

            @Override
            public void onResponse(List<CollectionQuery> collections) {
                // Deferring to the UI thread is needed because onCollectionsLoaded sets text and
                // visibility.
                runOnUiThreadSafely(() -> onCollectionsLoaded(collections));
            }

            @Override
            public void onUnauthorized() {
                // Unauthorized is handled like a failed load, with no sign-out.
                onLoadFailed();
            }

            @Override
            public void onError(String message) {
                Log.logTagged("HomeCollections",
                    "An error occurred when retrieving home collections file:\n" + message);
                onLoadFailed();
            }
        });
    }

    /* GETTERS */
    HashMap getAdapters(){
        // May be null after onDestroyView; callers check for it.
        return this.adapters;
    }

    /**
     * Returns the live static map, not a copy, so writes through it change the links for every
     * instance.
     */
    static Map getCollectionLinks(){
        return collectionLinks;
    }
}
