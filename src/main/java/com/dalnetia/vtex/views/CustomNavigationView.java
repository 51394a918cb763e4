package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.dalnetia.vtex.models.DrawerItem;
import com.mercaldas.android.vtex.R;

/**
 * The main screen's drawer: the default items plus coupons, the scanner and the web shop, which
 * stays hidden until Main shows it.
 */
public class CustomNavigationView extends NavigationDrawerView {

    public CustomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initHiddenTags() {
        hiddenTags.add("WEB_SHOP");
    }

    @Override
    protected void addCustomItems() {
        items.add(new DrawerItem(R.drawable.icn_coupons, R.string.drawerMenuItemCoupons, "COUPONS", true));
        items.add(new DrawerItem(R.drawable.icn_scanner, R.string.drawerMenuItemScanner, "SCANNER", true, false, false));
        items.add(new DrawerItem(R.drawable.icn_web_shop, R.string.drawerMenuItemWebShop, "WEB_SHOP", true, false, false));
    }

    public void selectItem(String tag) {
        selectByTag(tag);
    }

    /**
     * Called after Main has shown a screen: the drawer closes if it is still open.
     */
    public void onNavigated() {
        closeDrawer();
    }

    public void clearUserEmail() {
        showLoggedOut();
    }
}
