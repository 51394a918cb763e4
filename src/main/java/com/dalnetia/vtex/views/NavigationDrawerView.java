/*
 * Side drawer whose list of DrawerItem entries is built from defaults plus subclass additions,
 * minus hidden tags, and which turns a tap into navigation through the hosting NavigationListener.
 * Selection is kept in two places that must agree: selectedPosition, where -1 means none, and each
 * item's enabled flag, pushed to the adapter with setItems. A tap updates the highlight, closes
 * the drawer and, 300 ms later, maps the item's tag to a fragment class in navigateTo. Hiding or
 * showing a tag rebuilds the whole list and resets the selection to the first enabled item.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetia.vtex.fragments.CategoryFragment;
import com.dalnetia.vtex.fragments.CouponsFragment;
import com.dalnetia.vtex.fragments.EmptyFragment;
import com.dalnetia.vtex.fragments.FavouritesFragment;
import com.dalnetia.vtex.fragments.OrdersFragment;
import com.dalnetia.vtex.fragments.ReloadableFragment;
import com.dalnetia.vtex.fragments.StoreWebFragment;
import com.dalnetia.vtex.fragments.StoresFragment;
import com.dalnetia.vtex.fragments.WebPageFragment;
import com.dalnetia.vtex.models.DrawerItem;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.mercaldas.android.vtex.R;

import app.adapters.DrawerAdapter;
import app.contracts.NavigationListener;
import app.store.StoreConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationDrawerView extends FrameLayout implements AdapterView.OnItemClickListener {

    private final DrawerAdapter adapter;

    protected NavigationListener navigator;

    protected final List<String> hiddenTags = new ArrayList<>();

    protected List<DrawerItem> items = new ArrayList<>();

    private String selectedTag;

    /**
     * Starts at 0, the Java default, so until changed the first item counts as selected; -1 means
     * nothing is selected.
     */
    private int selectedPosition;

    /**
     * Position selected before the latest tap; set by onItemClick and reset to -1 by rebuildItems.
     */
    protected int previousPosition;

    private final NavigationView navigationView;

    private final View changeStoreButton;
    private final View logoutView;
    private final View loginView;
    private final TextView storeNameView;
    private final View profileView;
    private final TextView emailView;

    protected NavigationDrawerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected NavigationDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.navigation_view, this);

        // The hosting context must implement NavigationListener, otherwise this cast throws
        // ClassCastException.
        navigator = (NavigationListener)context;

        navigationView = findViewById(R.id.nav_view);
        NavigationMenuView menuView = findMenuView();
        if (menuView != null) {
            // Stops the over-scroll effect on the NavigationView's menu list when that list is
            // found.
            menuView.setOverScrollMode(OVER_SCROLL_NEVER);
        }

        // These hooks run during construction, before any subclass field initialisers, so
        // overrides must not depend on subclass fields. The order matters: hidden tags must be
        // known before removeHiddenItems filters the list.
        initHiddenTags();
        addDefaultItems();
        addCustomItems();
        removeHiddenItems();

        ListView listView = findViewById(R.id.drawer_list);
        adapter = new DrawerAdapter(items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        changeStoreButton = findViewById(R.id.nav_view_header_change_store_button);
        logoutView = findViewById(R.id.logout);
        loginView = findViewById(R.id.login);
        storeNameView = findViewById(R.id.storeName);
        profileView = findViewById(R.id.navigationProfile);
        emailView = findViewById(R.id.navigationEmail);

        setupClickListeners();
    }

    private NavigationMenuView findMenuView() {
        // Scans only direct children and returns the first NavigationMenuView, or null if there is
        // none.
        for (int i = 0; i < navigationView.getChildCount(); ++i) {
            View child = navigationView.getChildAt(i);
            if (child instanceof NavigationMenuView) {
                return (NavigationMenuView) navigationView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Hook for subclasses to fill hiddenTags before the list is filtered; empty here.
     */
    protected void initHiddenTags() {

    }

    protected void addDefaultItems() {

        // The tag strings added here are the keys navigateTo switches on; no default item carries
        // COUPONS or SCANNER, so those cases are reached only through subclass items or direct
        // calls.
        items.add(new DrawerItem(R.drawable.icn_home_on, R.drawable.icn_home_off,
                R.string.drawerMenuItemHome, "HOME", false, true));

        items.add(new DrawerItem(R.drawable.icn_categories_on, R.drawable.icn_categories_off,
                R.string.drawerMenuItemCategories, "CATEGORIES", false));

        items.add(new DrawerItem(R.drawable.icn_favorites_on, R.drawable.icn_favorites_off,
                R.string.drawerMenuItemFavorites, "FAVOURITES", false));

        items.add(new DrawerItem(R.drawable.icon_lists_on, R.drawable.icon_lists_off,
                R.string.drawerMenuItemLists, "LISTS", false));

        items.add(new DrawerItem(R.drawable.icn_stores_on, R.drawable.icn_stores_off,
                R.string.drawerMenuItemStores, "STORES", true));

        items.add(new DrawerItem(R.drawable.icn_terms_on, R.drawable.icn_terms_off,
                R.string.drawerMenuItemTerms, "TERMS", true));

        items.add(new DrawerItem(R.drawable.icn_contact_on, R.drawable.icn_contact,
                R.string.drawerMenuItemContact, "CONTACT", true));

        items.add(new DrawerItem(R.drawable.icn_my_orders_on, R.drawable.icn_my_orders_off,
                R.string.drawerMenuItemMyOrders, "ORDERS", true));

    }

    protected void addCustomItems() {
    }

    public void selectByTag(String tag) {
        // An unknown tag gives null, which setSelectedIndex treats as clearing the selection.
        Integer index = indexOfTag(tag);
        setSelectedIndex(index);
    }

    private Integer indexOfTag(String tag) {
        Integer tagIndex = null;

        for(int i = 0; i < items.size(); i++){
            if(items.get(i).fragmentTag.equals(tag)){
                tagIndex = i;
                break;
            }
        }

        return tagIndex;
    }

    /**
     * Example: with selectedPosition 2 and index 4, item 2 is disabled, item 4 enabled, the
     * adapter refreshed and selectedPosition becomes 4. A null index clears the current highlight
     * and sets -1; an index of -1 only disables the old item.
     */
    protected void setSelectedIndex(Integer selectedIndex) {
        if (selectedIndex != null) {
            if (selectedPosition != -1) {
                items.get(selectedPosition).enabled = false;
            }
            if (selectedIndex != -1) {
                items.get(selectedIndex).enabled = true;
            }
            adapter.setItems(items);
            selectedPosition = selectedIndex;
        } else {
            if (selectedPosition != -1) {
                items.get(selectedPosition).enabled = false;
            }
            adapter.setItems(items);
            selectedPosition = -1;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        previousPosition = selectedPosition;
        // The position comes from the row view's TAG_ADAPTER_POSITION tag, not from the index
        // argument.
        int position = (int)view.getTag(R.id.TAG_ADAPTER_POSITION);
        navigator.closeMinicart();
        // Tapping the row that is already selected only closes the drawer, with no navigation.
        if (previousPosition == position) {
            closeDrawer();
            return;
        }

        DrawerItem item = items.get(position);
        // Only items with isSelectionVisible move the highlight here; selectedTag is still set for
        // the others so they navigate too.
        if (item.isSelectionVisible) {
            selectedPosition = position;
            if (previousPosition != -1) {
                items.get(previousPosition).enabled = false;
            }
            item.enabled = true;
        }

        selectedTag = item.fragmentTag;
        closeDrawer();
        adapter.setItems(items);
        // Navigation waits 300 ms after the drawer starts closing; the Handler posts to the
        // current thread's looper.
        new Handler().postDelayed(()-> navigateToSelected(), 300);
    }

    private void navigateToSelected() {
        navigateTo(selectedTag);
    }

    public void showLoggedOut() {
        logoutView.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
        profileView.setVisibility(View.GONE);
        emailView.setText("-");
    }

    public void setStoreName(String name) {
        storeNameView.setText(name);
    }

    public void setUserEmail(String email) {
        emailView.setText(email);
        loginView.setVisibility(View.GONE);
        logoutView.setVisibility(View.VISIBLE);
        profileView.setVisibility(View.VISIBLE);
    }

    protected void navigateTo(String tag) {
        Class<?> navigationTarget = null;
        // A null tag throws NullPointerException in this switch. Unknown tags leave
        // navigationTarget null, so showFragment selects and closes but does not navigate.
        switch (tag) {
            case "HOME":
                navigationTarget = EmptyFragment.class;
                break;
            case "CATEGORIES":
                navigationTarget = CategoryFragment.class;
                break;
            case "FAVOURITES":
                navigationTarget = FavouritesFragment.class;
                break;
            case "LISTS":
                navigationTarget = ReloadableFragment.class;
                break;
            case "ORDERS":
                navigationTarget = OrdersFragment.class;
                break;
            case "STORES":
                navigationTarget = StoresFragment.class;
                break;
            case "COUPONS":
                navigationTarget = CouponsFragment.class;
                break;
            case "TERMS":
                navigationTarget = StoreWebFragment.class;
                break;
            case "CONTACT":
                navigationTarget = WebPageFragment.class;
                break;
            case "SCANNER":
                // SCANNER opens the scanner and returns before showFragment, so the selection is
                // left unchanged.
                navigator.openScanner();
                return;
        }

        showFragment(tag, navigationTarget);
    }

    protected void showFragment(String tag, Class<?> navigationTarget) {
        closeDrawer();
        // selectByTag marks the item for this tag as selected whatever its isSelectionVisible
        // value, replacing the state set by onItemClick.
        selectByTag(tag);
        if (navigationTarget != null) {
            navigator.onNavigateTo(tag, navigationTarget);
        }
    }

    protected void closeDrawer() {
        navigator.closeDrawer();
    }

    protected void removeHiddenItems() {
        // Removes the first item with each hidden tag; a tag shared by several items loses only
        // one of them.
        for (String tag: hiddenTags) {
            DrawerItem item = findItemByTag(tag);
            if (item != null) {
                items.remove(item);
            }
        }
    }

    protected DrawerItem findItemByTag(String tag) {
        for (DrawerItem item: items) {
            if (item.fragmentTag.equals(tag)) {
                return item;
            }
        }
        return null;
    }

    /**
     * hiddenTags stays free of duplicates; the list is rebuilt from scratch so that showItem can
     * bring an item back.
     */
    public void hideItem(String itemTag) {
        if (!hiddenTags.contains(itemTag)) {
            hiddenTags.add(itemTag);
            rebuildItems();
            adapter.setItems(items);
        }
    }

    public void showItem(String itemTag) {
        if (hiddenTags.remove(itemTag)) {
            rebuildItems();
            adapter.setItems(items);
        }
    }

    public void clearSelection() {
        if (selectedPosition != -1) {
            items.get(selectedPosition).enabled = false;
            adapter.setItems(items);
            selectedPosition = -1;
        }
    }

    private void rebuildItems() {
        items.clear();
        addDefaultItems();
        addCustomItems();
        removeHiddenItems();
        // Rebuilding creates new items, so the previous selection is dropped and previousPosition
        // is reset as well.
        selectedPosition = previousPosition = -1;
        // the first enabled item becomes the selected one
        for (int i = 0; i < items.size() && selectedPosition == -1; ++i) {
            if (items.get(i).enabled) {
                selectedPosition = i;
            }
        }
    }

    protected void setupClickListeners() {
        logoutView.setOnClickListener((view) -> onLogoutClicked(view));
        loginView.setOnClickListener((view) -> onLoginClicked(view));
        // The change-store button is active only when the store config remembers the session;
        // otherwise it is removed from the layout.
        if (StoreConfig.getComponent().isRememberSession()) {
            changeStoreButton.setOnClickListener((view) -> onChangeStoreClicked(view));
        } else {
            changeStoreButton.setVisibility(GONE);
        }
    }

    private void onLogoutClicked(View view) {
        // Login and logout both close the drawer before notifying the navigator; change store does
        // not.
        closeDrawer();
        navigator.onNavigateSignOut();
    }

    private void onLoginClicked(View view) {
        closeDrawer();
        navigator.onLoginClicked();
    }

    private void onChangeStoreClicked(View view) {
        navigator.onChangeStoreClicked();
    }
}
