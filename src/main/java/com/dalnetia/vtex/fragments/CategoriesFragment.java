/*
 * Shows a category list in a RecyclerView, either the platform category tree or custom and
 * promotion categories, optionally narrowed to one group or one parent category passed in the
 * arguments. onCreate decodes those arguments, and onViewCreated binds the views and calls
 * loadInitialCategories, which uses the in-memory catalog or falls back to loadCategories. That
 * method chooses the promo cache, the disk cache through CategoryCacheTask, or a server fetch, and
 * also loads the custom category cache when that feature is enabled. Results end in
 * showChildCategories or displayCategories, which set the adapter and stop progress. In dev mode
 * the list is an expandable tree whose expanded ids and scroll position are kept when a child
 * category is opened.
 */
package com.dalnetia.vtex.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryAdapter;
import app.adapters.CategoryTreeAdapter;
import app.adapters.CustomCategoryAdapter;
import app.api.CatalogState;
import app.service.CustomCategoryCache;
import app.api.VtexApi;
import app.config.FeatureFlags;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;
import app.ui.holders.CategoryViewHolder;
import app.ui.holders.CustomCategoryViewHolder;

import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.CustomCategory;
import com.dalnetia.vtex.models.Store;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CategoriesFragment extends BaseFragment implements CategoryTreeAdapter.CategoryTreeListener, CategoryViewHolder.OnCategoryClickListener, CustomCategoryViewHolder.CustomCategoryListener {

    /**
     * Sentinel meaning no group; it is compared with equals because groupId is a boxed Integer.
     */
    private static final Integer NO_GROUP = -1;

    private RecyclerView recyclerView;
    protected View allCategoriesView;
    protected TextView titleView;
    private LinearLayout retryLayout;

    private Integer groupId=NO_GROUP;
    private boolean promotionMode=false;
    protected Category category = null;
    private boolean expandable;
    /**
     * Ids that were expanded in the tree adapter when a category was opened; showChildCategories
     * reuses them to restore the tree.
     */
    private final List<Integer> expandedIds = new ArrayList<>();
    /**
     * Adapter position last selected or scrolled to; null until then.
     */
    private Integer scrollTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            // A missing "g" yields NO_GROUP, and "pcc" picks the class Gson rebuilds from the "pc"
            // JSON, so a custom category keeps its subtype.
            groupId = getArguments().getInt("g", NO_GROUP);
            if (getArguments().containsKey("pc")) {
                String json = getArguments().getString("pc");
                category = new Gson().fromJson(json, getArguments().getBoolean("pcc",false)? CustomCategory.class: Category.class);
            }
            // Promotion mode needs both the global flag and the "pce" argument.
            promotionMode = FeatureFlags.promotionCategoriesEnabled && getArguments().getBoolean("pce",false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tree mode is on only in dev mode; it changes both which list is shown and the adapter
        // type.
        expandable = StoreConfig.getComponent().isDevMode();

        allCategoriesView = view.findViewById(R.id.allCategories);
        allCategoriesView.setOnClickListener(this::onAllCategoriesClick);

        retryLayout = (LinearLayout) view.findViewById(R.id.retry);
        retryLayout.setOnClickListener(this::onRetryClick);

        titleView = (TextView)view.findViewById(R.id.categoriesTitle);

        recyclerView = (RecyclerView) view.findViewById(R.id.categories_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        loadInitialCategories();

        // The all-categories entry stays visible only at top level, with no group, no parent
        // category and promotion mode off.
        if (!NO_GROUP.equals(groupId) || category!=null || promotionMode) {
            allCategoriesView.setVisibility(View.GONE);
        }
    }

    private void onAllCategoriesClick(View view) {
        if (listener!=null) {
            listener.showCategory(null, null);
        }
    }

    private void onRetryClick(View view) {
        // Hides the retry row and fetches from the server without trying the disk cache.
        view.setVisibility(View.GONE);
        loadCategories(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listener must already be set here, because it is called without a null check.
        listener.onFragmentStarted("CATEGORIES");
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    /**
     * Both factories build a CategoryFragment that carries the argument keys onCreate reads here;
     * "pce" is true only for a custom category that reports itself as a promotion category.
     */
    public static CategoryFragment newInstanceForCategory(Category category) {
        com.dalnetia.vtex.fragments.CategoryFragment fragment = new com.dalnetia.vtex.fragments.CategoryFragment();

        Bundle bundle = new Bundle();

        bundle.putString("pc", new Gson().toJson(category));
        bundle.putBoolean("pcc", category instanceof CustomCategory);
        bundle.putBoolean("pce", category instanceof CustomCategory && ((CustomCategory)category).isPromotionCategory());
        fragment.setArguments(bundle);

        return fragment;
    }

    public static CategoryFragment newInstanceForGroup(Integer group) {
        com.dalnetia.vtex.fragments.CategoryFragment fragment = new com.dalnetia.vtex.fragments.CategoryFragment();

        Bundle bundle = new Bundle();

        // A null group leaves "g" unset, which onCreate turns into NO_GROUP.
        if (null!=group) {
            bundle.putInt("g", group);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    protected void showChildCategories(List<Category> list) {
        // With a group set, the list narrows to that group's children and the group's name becomes
        // the title; the lookup result is used without a null check, so the group must be present
        // in list.
        if (!NO_GROUP.equals(groupId)) {
            Category group = Category.getCategoryByGroup(list, groupId);
            list = group.getChildren();
            titleView.setText(group.getName());
        } else if (category !=null && !expandable) {
            list = category.getChildren();
            titleView.setText(category.getName());
        }

        // The view or the activity can be gone by the time an async load finishes, and then
        // nothing is shown.
        if (getView()!=null && list!=null && getActivity()!=null) {
            recyclerView.setVisibility(View.VISIBLE);
            RecyclerView.Adapter adapter;
            if (expandable) {
                CategoryTreeAdapter treeAdapter = new CategoryTreeAdapter(list, this);
                // Saved expanded ids take priority over expanding to category, and the saved
                // position is scrolled to again.
                if (!expandedIds.isEmpty()) {
                    treeAdapter.restoreExpanded(expandedIds);
                    if (scrollTarget!=null) {
                        onScrollRequested(scrollTarget);
                    }
                } else if (null!= category) {
                    List<Category> parents = Category.getParentCategories(category, list);
                    treeAdapter.expandWith(category, parents);
                }
                adapter = treeAdapter;
            } else {
                adapter = new CategoryAdapter(list, this);
            }
            recyclerView.setAdapter(adapter);

            if (listener !=null) {
                listener.stopProgress();
            }
        }
    }

    @Override
    public void onCategorySelected(Category category, int position) {
        // Remembers the position so that coming back to this fragment scrolls to it again.
        scrollTarget = position;
        onCategoryClick(category);
    }

    @Override
    public void onCategoryClick(Category category) {
        if (listener!=null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Takes a snapshot of the tree's expanded ids before navigating, so
            // showChildCategories can restore them.
            if (expandable && adapter != null) {
                expandedIds.clear();
                expandedIds.addAll(((CategoryTreeAdapter) adapter).getCategoryIds());
            }
            listener.showCategory(category, category.getGroup());
        }
    }

    @Override
    public void onCategoryClick(CustomCategory category) {
        if (listener!=null) {
            listener.showCategory(category, null);
        }
    }

    @Override
    public void onScrollRequested(int position) {
        scrollTarget = position;
        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: at 160 dpi this gives 0.25 ms, so 1000 px takes about
                // 250 ms, slower than the library default of 25 per inch.
                return 40f / displayMetrics.densityDpi;
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Aligns the top of the target item with the top of the list.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        // The scroll starts 500 ms later, through a Handler on the calling thread's looper.
        new Handler().postDelayed(() -> runSmoothScroll(smoothScroller), 500);
    }

    private void runSmoothScroll(LinearSmoothScroller smoothScroller) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    protected void loadCategories(boolean fallbackToCache) {
        if (listener!=null) {
            listener.startProgress();
        }

        // Promotion mode uses only the promo cache. Otherwise the tree comes from disk when that
        // is allowed and a copy is saved, or else from the server, and custom categories load
        // alongside it when enabled; each result sets the recycler's adapter, so the load that
        // finishes last is the one shown.
        if (promotionMode) {
            CustomCategoryCache.getInstance(getActivity())
                    .loadPromo(callback);
        } else {
            if (fallbackToCache && Category.isSaved(getActivity())) {
                new CategoryCacheTask(getActivity()).execute();
            } else {
                fetchFromServer();
            }

            if (FeatureFlags.customCategoriesEnabled) {
                CustomCategoryCache.getInstance(getActivity())
                        .load(callback);
            }
        }
    }

    /**
     * Shared by both custom category loads; a response that arrives after the fragment is detached
     * is dropped, and the list is shown through runOnUiThread.
     */
    private final ResponseCallback<List<CustomCategory>> callback = new ResponseCallback<List<CustomCategory>>() {
        @Override
        public void onResponse(List<CustomCategory> response) {
            final Activity activity = getActivity();
            if (activity == null) return;

            List<CustomCategory> list = new ArrayList<>();
            // Without a parent category every root is shown; with one, only its custom children
            // are shown, as found by collectChildren.
            if (category==null) {
                list.addAll(response);
            } else {
                collectChildren(list, response);
            }
            activity.runOnUiThread(() -> {
                displayCategories(list);
            });
        }

        @Override
        public void onUnauthorized() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_retrieving_categories, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(String error) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        private void collectChildren(List<CustomCategory> list, List<CustomCategory> children) {
            // Depth-first search by id that stops as soon as list has items. For example, with
            // roots [A, B], A holding A1, and the category id equal to A1's: A differs and has
            // children, so the search recurses into [A1], matches A1, adds its children, and the
            // non-empty list ends both loops. A match that has no children leaves list empty, and
            // the search goes on.
            for (int i=0; i<children.size() && list.isEmpty(); i++) {
                CustomCategory child = children.get(i);
                if (child.getId().equals(category.getId())) {
                    list.addAll(child.getCustomChildren());
                } else if (!child.getCustomChildren().isEmpty()) {
                    collectChildren(list, child.getCustomChildren());
                }
            }
        }
    };

    private void displayCategories(List<CustomCategory> list) {
        if (null==getView() || null==list) return;

        // The title comes from the parent category, or is the promotion label at top level in
        // promotion mode; otherwise it is left unchanged.
        if (category != null) {
            titleView.setText(category.getName());
        } else if (promotionMode)  {
            titleView.setText(R.string.promotionCategoriesButton);
        }

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(new CustomCategoryAdapter(list, this, promotionMode));

        if (listener!=null) {
            listener.stopProgress();
        }
    }

    private void fetchFromServer() {
        VtexApi.fetchCategoryTree(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThreadSafely(() -> showRetryState());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string on OkHttp's callback thread.
                String responseString = response.body().string();
                boolean parent;
                // isParent ends up true exactly when the body parses as a JSON array; only then is
                // the body saved to disk and shown, and any other body leads to the retry row.
                try {
                    new JSONArray(responseString);
                    parent = false;
                } catch (JSONException e) {
                    parent = true;
                }
                boolean isParent = !parent;

                List<Category> categories = Category.setCategories(responseString, false);
                categories = Store.filterAndSortVisibleCategories(categories);

                Activity activity = getActivity();

                // If the activity is missing or finishing, the result is dropped without being
                // saved.
                if (activity!=null && !activity.isFinishing()) {
                    final List<Category> finalCategories = categories;
                    if (isParent) {
                        Category.save(activity,responseString);
                    }
                    runOnUiThreadSafely(() -> handleCategories(isParent, finalCategories));
                }
            }
        });
    }

    private void showRetryState() {
        if (listener!=null) {
            listener.stopProgress();
        }
        if (retryLayout!=null) {
            retryLayout.setVisibility(View.VISIBLE);
        }
        if (recyclerView!=null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void handleCategories(boolean isParent, List<Category> categories) {
        if (listener!=null) {
            listener.stopProgress();
        }
        if (isParent) {
            showChildCategories(categories);
        } else {
            if (retryLayout!=null) {
                retryLayout.setVisibility(View.VISIBLE);
            }
            if (recyclerView!=null) {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the saved tree off the main thread.
     */
    private class CategoryCacheTask extends AsyncTask<Void, Void, List<Category>> {
        private final Context context;

        CategoryCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Category> doInBackground(Void ... nothing) {
            return Category.restore(context);
        }

        @Override
        protected void onPostExecute(final List<Category> result) {
            // A non-empty cache is shown after 300 ms; a null or empty one falls back to a server
            // fetch through loadCategories(false).
            if (result != null && result.size() > 0) {
                new Handler().postDelayed(() -> {
                    showCachedCategories(result);
                }, 300);
            } else {
                loadCategories(false);
            }
        }

        private void showCachedCategories(List<Category> result) {
            if (listener!=null) {
                listener.stopProgress();
            }
            showChildCategories(result);
        }
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;

        // Same reflective reset of the platform Fragment's child fragment manager as in
        // BaseWebViewFragment; a missing field throws a RuntimeException.
        try {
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
    public void onDestroyView() {
        super.onDestroyView();

        // retryLayout is nulled so that late network callbacks skip it in showRetryState and
        // handleCategories.
        retryLayout = null;
    }

    protected void loadInitialCategories() {
        // Categories already held by CatalogState are shown at once, except in promotion mode;
        // otherwise loading starts with the disk cache allowed. listener must be non-null on the
        // first branch.
        List<Category> categories = CatalogState.getInstance().getCategories(false);
        if (categories!=null && !promotionMode) {
            listener.stopProgress();
            showChildCategories(categories);
        } else {
            loadCategories(true);
        }
    }
}
