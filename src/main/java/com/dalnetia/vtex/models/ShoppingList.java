package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's shopping list: id, name and the SKUs it holds with their quantities. SKUs whose product
 * is no longer found with stock (see updateProductsAvailability) are left out of getSkusList.
 * Two lists are equal when their ids are.
 */
public class ShoppingList {

    private Integer id;
    private String name;
    private List<Item> skus = new ArrayList<>();

    public ShoppingList(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Ids of the available SKUs, in list order.
     */
    public List<String> getSkusList() {
        List<String> ids = new ArrayList<>();
        for (Item item : getItems()) {
            if (item.available) {
                ids.add(item.skuId);
            }
        }
        return ids;
    }

    /**
     * The saved quantity of a SKU, or 0 when the list does not hold it.
     */
    public int getProductQuantity(String skuId) {
        Item item = findItem(skuId);
        return item != null ? item.quantity : 0;
    }

    /**
     * The list's entry for a SKU, or null when the list does not hold it.
     */
    Item findItem(String skuId) {
        for (Item item : getItems()) {
            if (item.skuId != null && item.skuId.equals(skuId)) {
                return item;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return getSkusList().isEmpty();
    }

    /**
     * Takes the SKUs of another copy of this list, e.g. one just fetched.
     */
    public void setSkus(ShoppingList shoppingList) {
        this.skus = new ArrayList<>();
        for (Item item : shoppingList.getItems()) {
            this.skus.add(new Item(item.skuId, item.quantity));
        }
    }

    public void deleteProducts(List<String> skuIds) {
        List<Item> remaining = new ArrayList<>();
        for (Item item : getItems()) {
            if (!skuIds.contains(item.skuId)) {
                remaining.add(item);
            }
        }
        this.skus = remaining;
    }

    /**
     * A SKU stays available when one of the given products has it in stock.
     */
    public void updateProductsAvailability(List<Product> products) {
        for (Item item : getItems()) {
            boolean available = false;
            for (int i = 0; i < products.size() && !available; i++) {
                Sku sku = products.get(i).getSkuById(item.skuId);
                available = sku != null && sku.hasStock();
            }
            item.available = available;
        }
    }

    /**
     * Every SKU of the list, available or not.
     */
    List<Item> getItems() {
        if (skus == null) {
            skus = new ArrayList<>();
        }
        return skus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ShoppingList)) return false;
        Integer otherId = ((ShoppingList) obj).id;
        return id != null ? id.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * A SKU of a list and its quantity.
     */
    public static class Item {
        private String skuId;
        private int quantity;
        private transient boolean available = true;

        private Item() {
        }

        public Item(String skuId, int quantity) {
            this.skuId = skuId;
            this.quantity = quantity;
        }

        public String getSkuId() {
            return skuId;
        }

        public int getQuantity() {
            return quantity;
        }
    }
}
