/*
 * Callbacks for a ViewHolder being attached, detached, removed, or rebound to a BaseItem.
 */
package app.holders;

import app.variant.BaseItem;

public interface ViewStateListener {
    void onViewAttached(ViewHolder holder);
    boolean onViewDetached(ViewHolder holder);
    void onViewRemoved(ViewHolder holder);
    void onViewChanged(ViewHolder holder, BaseItem baseItem);
}
