package com.dalnetia.vtex.models;

/**
 * Navigation drawer entry, keyed by the tag of the fragment it opens. It has an icon for the
 * selected (enabled) and one for the unselected state, which are the same icon when only one is
 * given. Items show their selection unless built with hasToSelectOnHover false.
 */
public class DrawerItem {

    public final int iconOnResId;
    public final int iconOffResId;
    public final int titleResId;
    public final String fragmentTag;
    public final boolean hasToRemoveDivider;
    public final boolean hasToAddItemDivider;
    public final boolean isSelectionVisible;
    public boolean enabled;

    public DrawerItem(int iconOnResId, int iconOffResId, int titleResId, String fragmentTag,
                      boolean hasToRemoveDivider) {
        this(iconOnResId, iconOffResId, titleResId, fragmentTag, hasToRemoveDivider, true, false);
    }

    public DrawerItem(int iconOnResId, int iconOffResId, int titleResId, String fragmentTag,
                      boolean hasToRemoveDivider, boolean hasToAddItemDivider) {
        this(iconOnResId, iconOffResId, titleResId, fragmentTag, hasToRemoveDivider, true,
                hasToAddItemDivider);
    }

    public DrawerItem(int iconResId, int titleResId, String fragmentTag, boolean hasToRemoveDivider) {
        this(iconResId, iconResId, titleResId, fragmentTag, hasToRemoveDivider, true, false);
    }

    public DrawerItem(int iconResId, int titleResId, String fragmentTag, boolean hasToRemoveDivider,
                      boolean hasToAddItemDivider) {
        this(iconResId, iconResId, titleResId, fragmentTag, hasToRemoveDivider, true,
                hasToAddItemDivider);
    }

    public DrawerItem(int iconResId, int titleResId, String fragmentTag, boolean hasToRemoveDivider,
                      boolean hasToSelectOnHover, boolean hasToAddItemDivider) {
        this(iconResId, iconResId, titleResId, fragmentTag, hasToRemoveDivider,
                hasToSelectOnHover, hasToAddItemDivider);
    }

    private DrawerItem(int iconOnResId, int iconOffResId, int titleResId, String fragmentTag,
                       boolean hasToRemoveDivider, boolean hasToSelectOnHover,
                       boolean hasToAddItemDivider) {
        this.iconOnResId = iconOnResId;
        this.iconOffResId = iconOffResId;
        this.titleResId = titleResId;
        this.fragmentTag = fragmentTag;
        this.hasToRemoveDivider = hasToRemoveDivider;
        this.isSelectionVisible = hasToSelectOnHover;
        this.hasToAddItemDivider = hasToAddItemDivider;
    }

    public int getIconResId() {
        return enabled ? iconOnResId : iconOffResId;
    }

    /**
     * 0 keeps the row layout's own background.
     */
    public int getBackgroundResId() {
        return 0;
    }

    /**
     * 0 keeps the row layout's own text colour.
     */
    public int getTextColorResId() {
        return 0;
    }

    public boolean isTextAllCapsEnabled() {
        return true;
    }
}
