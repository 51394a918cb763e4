/*
 * Adds the given SKUs to one list and removes none. The base class then builds the list's new
 * content, and an added SKU replaces an existing entry with the same id.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds several SKUs to one list.
 */
public class SingleShoppingListModifications extends ShoppingListModifications {

    private final List<Sku> skus;

    public SingleShoppingListModifications(List<Sku> skus, ShoppingList shoppingList) {
        // A null list reaches the base class as null and becomes an empty list there.
        super(shoppingList != null ? Collections.singletonList(shoppingList) : null);
        this.skus = skus != null ? skus : new ArrayList<>();
    }

    @Override
    public List<Integer> getModifiedShoppingListIds() {
        List<Integer> ids = new ArrayList<>();
        // With no list or no SKUs to add, no list id is reported.
        if (!shoppingLists.isEmpty() && !skus.isEmpty()) {
            ids.add(shoppingLists.get(0).getId());
        }
        return ids;
    }

    @Override
    List<Sku> getAddedSkus(ShoppingList shoppingList) {
        return skus;
    }

    @Override
    List<String> getRemovedSkuIds(ShoppingList shoppingList) {
        return new ArrayList<>();
    }
}
