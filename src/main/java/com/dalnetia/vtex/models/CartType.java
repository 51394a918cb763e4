/*
 * Models a named cart kind and the rules that decide which carts and products can share it. The
 * names "mixed", "food" and "non-food" are compared ignoring case. A mixed cart is compatible with
 * any cart and is replaced by a food or non-food one. The conditions JSON given to the constructor
 * becomes Condition objects only when buildConditions is called, and until then
 * isCompatibleWith(Sku, String) accepts every product.
 */
package com.dalnetia.vtex.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CartType {

    private static final String MIXED_TYPE = "mixed";
    private static final String FOOD_TYPE = "food";
    private static final String NON_FOOD_TYPE = "non-food";

    private final String cartName;
    private final int cartType;
    private final String conditions;
    private List<Condition> conditionsList;

    public CartType(int cartType, String cartName, String conditions) {
        this.conditionsList = new ArrayList<>();
        this.cartType = cartType;
        this.cartName = cartName;
        this.conditions = conditions;
    }

    public void buildConditions() {
        Gson gson = new Gson();
        // Gson fills each Condition's private fields from the keys "value", "filterType" and
        // "key". Arrays.asList returns a fixed-size list.
        conditionsList = Arrays.asList(gson.fromJson(conditions, Condition[].class));
    }

    public String getName() {
        return cartName;
    }

    public int getType() {
        return cartType;
    }

    public boolean isMixed() {
        return MIXED_TYPE.equalsIgnoreCase(getName());
    }

    public boolean isReplacedBy(CartType replacer) {
        return isMixed() && (replacer.isFood() || replacer.isNonFood());
    }

    public boolean isNonFood() {
        return NON_FOOD_TYPE.equalsIgnoreCase(getName());
    }

    public boolean isFood() {
        return FOOD_TYPE.equalsIgnoreCase(getName());
    }

    public boolean isCompatibleWith(CartType cartType) {
        return isMixed() || cartType.isMixed() || getName().equalsIgnoreCase(cartType.getName());
    }

    public boolean isCompatibleWith(Sku sku, String categoryId) {
        boolean isCompatible = true;

        // Stops at the first condition that is not met. With no conditions the result is true.
        for (int i = 0; i < conditionsList.size() && isCompatible; i++) {
            isCompatible = conditionsList.get(i).isFulfilledBy(sku, categoryId);
        }

        return isCompatible;
    }

    private static class Condition {
        private static final String CATEGORY_FILTER_TYPE = "category";
        private static final String ATTRIBUTE_FILTER_TYPE = "attribute";

        private static final String CAN_PAY_IN_FEES_KEY = "aceptaCuotas";

        private Object value;
        private String filterType;
        private String key;

        public boolean isFulfilledBy(Sku sku, String categoryId) {
            switch (filterType) {
                case ATTRIBUTE_FILTER_TYPE:
                    // Only the "aceptaCuotas" key is checked. Here sku.canPayInFees() must equal
                    // whether value reads "Si", ignoring case. Example: value "si" with
                    // canPayInFees false fails. Any other key passes as long as a sku is present.
                    return sku != null && (!CAN_PAY_IN_FEES_KEY.equalsIgnoreCase(key) || sku.canPayInFees() == ("Si".equalsIgnoreCase(String.valueOf(value))));
                case CATEGORY_FILTER_TYPE:
                    // For this filter, value must hold a JSON array of category ids. A filter type
                    // that is not recognised matches anything.
                    return sku != null && ((List<String>) value).contains(categoryId);
                default:
                    return true;
            }
        }
    }
}
