/*
 * A DrawerItem styled as a button. Each constructor only forwards its arguments to the matching
 * DrawerItem constructor, and the three overrides return fixed values: the button background,
 * white text and no all-caps text.
 */
package com.dalnetia.vtex.models;

import com.mercaldas.android.vtex.R;

public class ButtonDrawerItem extends DrawerItem {
    public ButtonDrawerItem(int drawableId, int titleResId, int descriptionResId, String id, boolean hasToRemoveDivider) {
        super(drawableId, titleResId, descriptionResId, id, hasToRemoveDivider);
    }

    public ButtonDrawerItem(int drawableId, int titleResId, String id, boolean hasToRemoveDivider, boolean hasToAddItemDivider) {
        super(drawableId, titleResId, id, hasToRemoveDivider, hasToAddItemDivider);
    }

    public ButtonDrawerItem(int drawableId, int titleResId, String id, boolean hasToRemoveDivider) {
        super(drawableId, titleResId, id, hasToRemoveDivider);
    }

    public ButtonDrawerItem(int drawableId, int titleResId, String id, boolean hasToRemoveDivider, boolean hasToSelectOnHover, boolean hasToAddItemDivider) {
        super(drawableId, titleResId, id, hasToRemoveDivider, hasToSelectOnHover, hasToAddItemDivider);
    }

    public ButtonDrawerItem(int drawableId, int titleResId, int descriptionResId, String id, boolean hasToRemoveDivider, boolean hasToAddItemDivider) {
        super(drawableId, titleResId, descriptionResId, id, hasToRemoveDivider, hasToAddItemDivider);
    }

    @Override
    public int getBackgroundResId() {
        // Returns a drawable resource id, not a Drawable.
        return R.drawable.button_drawer_item_background;
    }

    @Override
    public int getTextColorResId() {
        // This is a color resource id, which must be resolved against the app resources before it
        // can be used as a color value.
        return R.color.white;
    }

    @Override
    public boolean isTextAllCapsEnabled() {
        return false;
    }
}
