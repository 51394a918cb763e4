package com.dalnetia.vtex.service.response;

import com.dalnetia.vtex.models.ShoppingList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the list calls: the user's lists, or the id of a list just created.
 */
public class ShoppingListsResponse {
    private Integer id;
    private List<ShoppingList> lists;

    public Integer getId() {
        return id;
    }

    public List<ShoppingList> getLists() {
        return lists != null ? lists : new ArrayList<>();
    }
}
