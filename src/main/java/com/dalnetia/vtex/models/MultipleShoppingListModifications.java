/*
 * Tracks, by list id, whether one SKU should be in each shopping list, and compares a starting
 * snapshot against the current selection. The constructor fills both maps from the lists kept by
 * the superclass, and setSelected changes only the current map. getModifiedShoppingListIds,
 * getAddedSkus and getRemovedSkuIds all rely on isModified, so a list toggled back to where it
 * started reports no change.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts one SKU in, or takes it out of, any of the user's lists. Each list starts selected when it
 * already holds the SKU; a list changes when its selection differs from that start.
 */
public class MultipleShoppingListModifications extends ShoppingListModifications {

    private final Sku sku;
    /**
     * Keyed by list id, so lists that share an id also share one entry in each map.
     */
    private final Map<Integer, Boolean> initialSelection = new HashMap<>();
    private final Map<Integer, Boolean> selection = new HashMap<>();

    public MultipleShoppingListModifications(Sku sku, List<ShoppingList> shoppingLists) {
        super(shoppingLists);
        this.sku = sku;
        for (ShoppingList shoppingList : this.shoppingLists) {
            boolean holdsSku = holdsSku(shoppingList);
            initialSelection.put(shoppingList.getId(), holdsSku);
            selection.put(shoppingList.getId(), holdsSku);
        }
    }

    public boolean isSelected(ShoppingList shoppingList) {
        Boolean selected = selection.get(shoppingList.getId());
        // A list absent from the map reads as its current content, that is, whether it holds the
        // SKU.
        return selected != null ? selected : holdsSku(shoppingList);
    }

    public void setSelected(ShoppingList shoppingList, boolean selected) {
        // A list first seen here gets its start recorded from its content before the new selection
        // is stored, so isModified has a baseline to compare with.
        if (!initialSelection.containsKey(shoppingList.getId())) {
            initialSelection.put(shoppingList.getId(), holdsSku(shoppingList));
        }
        selection.put(shoppingList.getId(), selected);
    }

    @Override
    public List<Integer> getModifiedShoppingListIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShoppingList shoppingList : shoppingLists) {
            if (isModified(shoppingList)) {
                ids.add(shoppingList.getId());
            }
        }
        return ids;
    }

    @Override
    List<Sku> getAddedSkus(ShoppingList shoppingList) {
        List<Sku> added = new ArrayList<>();
        if (isModified(shoppingList) && isSelected(shoppingList)) {
            added.add(sku);
        }
        return added;
    }

    @Override
    List<String> getRemovedSkuIds(ShoppingList shoppingList) {
        List<String> removed = new ArrayList<>();
        if (isModified(shoppingList) && !isSelected(shoppingList)) {
            removed.add(sku.getId());
        }
        return removed;
    }

    private boolean isModified(ShoppingList shoppingList) {
        Boolean initial = initialSelection.get(shoppingList.getId());
        // Example: a list holding the SKU starts true, and setSelected(false) makes it modified,
        // so getRemovedSkuIds returns the SKU id; setting it true again ends the change. A list
        // with no recorded start is never modified.
        return initial != null && initial != isSelected(shoppingList);
    }

    private boolean holdsSku(ShoppingList shoppingList) {
        return shoppingList.findItem(sku.getId()) != null;
    }
}
