package com.dalnetia.vtex.models;

import com.dalnetia.vtex.service.params.ShoppingListParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending changes to a user's shopping lists: which lists change, and for each one the SKUs that
 * are added to it or removed from it. The request for a list carries its whole new content: the
 * SKUs it keeps, then the added ones. An added SKU already in the list takes the new quantity.
 */
public abstract class ShoppingListModifications {

    protected final List<ShoppingList> shoppingLists;

    ShoppingListModifications(List<ShoppingList> shoppingLists) {
        this.shoppingLists = shoppingLists != null ? shoppingLists : new ArrayList<>();
    }

    /**
     * Ids of the lists that change, in list order.
     */
    public abstract List<Integer> getModifiedShoppingListIds();

    abstract List<Sku> getAddedSkus(ShoppingList shoppingList);

    abstract List<String> getRemovedSkuIds(ShoppingList shoppingList);

    /**
     * The new content of the list with this id, or null when no such list is known.
     */
    public ShoppingListParams getShoppingListParamsForId(Integer id) {
        ShoppingList shoppingList = findList(id);
        if (shoppingList == null) {
            return null;
        }

        List<Sku> added = getAddedSkus(shoppingList);
        List<String> removed = getRemovedSkuIds(shoppingList);
        List<String> addedIds = new ArrayList<>();
        for (Sku sku : added) {
            addedIds.add(sku.getId());
        }

        List<ShoppingList.Item> items = new ArrayList<>();
        for (ShoppingList.Item item : shoppingList.getItems()) {
            if (!removed.contains(item.getSkuId()) && !addedIds.contains(item.getSkuId())) {
                items.add(new ShoppingList.Item(item.getSkuId(), item.getQuantity()));
            }
        }
        for (Sku sku : added) {
            items.add(new ShoppingList.Item(sku.getId(), getQuantity(sku)));
        }

        return new ShoppingListParams(items);
    }

    /**
     * Names of the lists with these ids, in the order of the ids.
     */
    public List<String> getNames(List<Integer> ids) {
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            ShoppingList shoppingList = findList(id);
            if (shoppingList != null) {
                names.add(shoppingList.getName());
            }
        }
        return names;
    }

    /**
     * The SKU's selected quantity, or 1 when none is selected.
     */
    static int getQuantity(Sku sku) {
        return sku.getSelectedQuantity() > 0 ? sku.getSelectedQuantity() : 1;
    }

    ShoppingList findList(Integer id) {
        for (ShoppingList shoppingList : shoppingLists) {
            if (shoppingList.getId() != null && shoppingList.getId().equals(id)) {
                return shoppingList;
            }
        }
        return null;
    }
}
