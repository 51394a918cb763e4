package com.dalnetia.vtex.service.params;

import com.dalnetia.vtex.models.ShoppingList;

import java.util.List;

/**
 * Body of the shopping-list calls: the name and owner's email of a list to create, or the complete
 * set of SKUs (with quantities) a list holds after a modification.
 */
public class ShoppingListParams {

    private String name;
    private String email;
    private List<ShoppingList.Item> skus;

    public ShoppingListParams(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public ShoppingListParams(List<ShoppingList.Item> skus) {
        this.skus = skus;
    }
}
