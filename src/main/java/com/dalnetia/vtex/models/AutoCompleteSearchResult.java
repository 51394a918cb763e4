package com.dalnetia.vtex.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of an autocomplete reply ("itemsReturned"). An entry that carries items is a product,
 * identified by its first item's productId; any other entry is a search term.
 */
public class AutoCompleteSearchResult {

    private final String name;
    private final String productId;

    private AutoCompleteSearchResult(String name, String productId) {
        this.name = name;
        this.productId = productId;
    }

    public static AutoCompleteSearchResult parse(JSONObject json, String uri) {
        String productId = null;
        JSONArray items = json.optJSONArray("items");
        JSONObject item = items != null ? items.optJSONObject(0) : null;

        if (item != null) {
            productId = item.optString("productId", null);
        }

        return new AutoCompleteSearchResult(json.optString("name"), productId);
    }

    public boolean isProductResult() {
        return productId != null && !productId.isEmpty();
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }
}
