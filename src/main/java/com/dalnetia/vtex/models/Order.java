/*
 * Builds an Order from one JSON object of an orders reply. Scalar fields are copied with org.json
 * opt getters, so missing keys become empty strings or 0. Each object in "items" becomes a Sku
 * wrapped in a one-SKU Product, and its price times quantity is added to the running subtotal.
 * parseOrders runs parseOrder on each array element and keeps those whose email and hostname
 * match. The status and amount accessors only read the parsed fields.
 */
package com.dalnetia.vtex.models;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A placed order as served by the orders API. Amounts arrive in cents. The subtotal is the sum of
 * the items' price times quantity, and the total adds shipping and tax to it and takes the
 * discounts off. "invoiced" orders are billed, "canceled" ones cancelled, any other status is in
 * progress.
 */
public class Order {

    private static final String STATUS_INVOICED = "invoiced";
    private static final String STATUS_CANCELED = "canceled";
    /**
     * Both spellings count as cancelled in isCancelled.
     */
    private static final String STATUS_CANCELLED = "cancelled";

    private String id;
    private String sequence;
    private String hostname;
    private String creationDate;
    private String status;
    private String statusDescription;
    /**
     * Not read from the JSON; addItem builds it up from the items.
     */
    private double subtotal;
    private double shipping;
    private double tax;
    private double discounts;
    private double change;
    private String note;
    private String paymentName;
    private String userEmail;
    private String userName;
    private String userPhone;
    private String receiverName;
    private String deliveryWindow;
    private String courier;
    private String shippingStreet;
    private final ArrayList<Product> productList = new ArrayList<>();
    private final ArrayList<Sku> skuList = new ArrayList<>();

    public static Order parseOrder(JSONObject json) {
        Order order = new Order();
        order.id = json.optString("id");
        order.sequence = json.optString("sequence");
        order.hostname = json.optString("hostname");
        order.creationDate = json.optString("creationDate");
        order.status = json.optString("status");
        order.statusDescription = json.optString("statusDescription");
        // Amounts arrive as whole cents. optLong gives 0 for a missing key, and dividing by 100.0
        // yields units, so 1250 becomes 12.5.
        order.shipping = json.optLong("shipping") / 100.0;
        order.tax = json.optLong("tax") / 100.0;
        order.discounts = json.optLong("discounts") / 100.0;
        order.change = json.optLong("change") / 100.0;
        order.note = json.optString("note");
        order.paymentName = json.optString("paymentName");
        order.userEmail = json.optString("email");
        order.userName = json.optString("userName");
        order.userPhone = json.optString("userPhone");
        order.receiverName = json.optString("receiverName");
        order.deliveryWindow = json.optString("deliveryWindow");
        order.courier = json.optString("courier");
        order.shippingStreet = json.optString("shippingStreet");

        JSONArray items = json.optJSONArray("items");
        // A missing "items" array leaves both lists empty and the subtotal at 0. Elements that are
        // not objects are skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                order.addItem(item);
            }
        }

        return order;
    }

    /**
     * Keeps the orders of this user (by email) placed in this store (by hostname). A blank email
     * or hostname, on either side, does not filter.
     */
    public static List<Order> parseOrders(JSONArray json, String email, String hostname) {
        List<Order> orders = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject orderJson = json.optJSONObject(i);
            if (orderJson == null) {
                continue;
            }
            Order order = parseOrder(orderJson);
            if (matches(order.userEmail, email) && matches(order.hostname, hostname)) {
                orders.add(order);
            }
        }
        return orders;
    }

    private static boolean matches(String value, String expected) {
        return isBlank(value) || isBlank(expected) || value.equalsIgnoreCase(expected);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private void addItem(JSONObject item) {
        long price = item.optLong("price");
        // listPrice falls back to price when the key is absent, so both are equal when listPrice
        // is missing.
        double listPrice = item.optLong("listPrice", price) / 100.0;
        Sku sku = new Sku();
        sku.setId(item.optString("id"));
        sku.setProductId(item.optString("productId"));
        sku.setName(item.optString("name"));
        sku.setProductName(item.optString("name"));
        sku.setSelectedQuantity(item.optInt("quantity"));
        sku.setBestPrice(price / 100.0);
        sku.setListPrice(listPrice);
        // When the keys are missing, the defaults are seller "1", unit "un", multiplier 1.0 and
        // available true.
        sku.setSellerId(item.optString("sellerId", "1"));
        sku.setMeasurementUnit(item.optString("measurementUnit", "un"));
        sku.setUnitMultiplier(item.optDouble("unitMultiplier", 1.0));
        String imageUrl = item.optString("imageUrl");
        // A blank imageUrl gives an empty image array rather than an array with one blank entry.
        sku.setImages(isBlank(imageUrl) ? new String[0] : new String[]{imageUrl});
        sku.setAvailable(item.optBoolean("available", true));

        // Each item gets its own one-SKU Product, so two lines of the same product produce two
        // Products.
        Product product = new Product();
        product.setId(sku.getProductId());
        product.setName(sku.getName());
        product.setImage(imageUrl);
        product.setQuantity(sku.getSelectedQuantity());
        product.setBestPrice((float) (price / 100.0));
        product.setListPrice((float) listPrice);
        product.addSku(sku);

        // price times quantity is multiplied as long cents before dividing. Price 1999 and
        // quantity 3 give 5997 / 100.0 = 59.97 added to the subtotal.
        subtotal += price * sku.getSelectedQuantity() / 100.0;
        skuList.add(sku);
        productList.add(product);
    }

    public String getId() {
        return id;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * The creation date as dd/MM/yyyy in the device's time zone, or "" when it can't be read.
     */
    public String getFormattedDate() {
        try {
            // A string Joda cannot parse throws IllegalArgumentException, which is turned into an
            // empty result.
            return isBlank(creationDate) ? "" : new DateTime(creationDate).toString("dd/MM/yyyy", Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public String getStatus() {
        // Prefers the description and falls back to the raw status code, which may itself be
        // empty.
        return isBlank(statusDescription) ? status : statusDescription;
    }

    public boolean isBilled() {
        return STATUS_INVOICED.equalsIgnoreCase(status);
    }

    public boolean isCancelled() {
        return STATUS_CANCELED.equalsIgnoreCase(status) || STATUS_CANCELLED.equalsIgnoreCase(status);
    }

    public boolean isInProgress() {
        // Any status that is neither invoiced nor cancelled, including an empty one, counts as in
        // progress.
        return !isBilled() && !isCancelled();
    }

    public double getSubtotal() {
        return subtotal;
    }

    public double getTotal() {
        // Example: subtotal 59.97, shipping 5.0, tax 1.2 and discounts 10.0 give 56.17. The values
        // are doubles, so the cents may carry rounding error.
        return getSubtotal() + shipping + tax - discounts;
    }

    public double getShipping() {
        return shipping;
    }

    public double getTax() {
        return tax;
    }

    public double getDiscounts() {
        return discounts;
    }

    public double getChange() {
        return change;
    }

    public String getNote() {
        return note;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getDeliveryWindow() {
        return deliveryWindow;
    }

    public String getCourier() {
        return courier;
    }

    public String getShippingStreet() {
        return shippingStreet;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this order.
     */
    public ArrayList<Product> getProductList() {
        return productList;
    }

    public ArrayList<Sku> getSkuList() {
        return skuList;
    }
}
