/*
 * Holds one SKU's catalog, price, stock and promotion data, and derives display prices and
 * quantities from them. Raw prices are scaled by unitMultiplier and, when includeTaxInPrice is
 * set, raised by tax. The formatted variants pass the number to the store component's convertPrice
 * and deliver the text through a ValueRunner callback instead of returning it. Quantities move
 * between an internal count and UI text through getQuantityFromUi and getDisplayableQuantity.
 * These use weight text for kg/gr units when the store's cache flag is on, and scaling by
 * unitMultiplier when its installment flag is on. Promotion data counts as absent once the current
 * time reaches promotionsOutdatedTime.
 */
package com.dalnetia.vtex.models;

import android.content.Context;

import app.api.AppUtils;
import app.api.VtexApi;
import app.contracts.ValueRunner;
import app.store.StoreConfig;

import com.mercaldas.android.vtex.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import app.config.FeatureFlags;

public class Sku {

    public static final String NA = "N/A";

    private String id;

    private String productId;

    private int stock;

    /**
     * Count of chosen units. increaseSelectedQuantity caps it at 1000 and decreaseSelectedQuantity
     * stops at 0, while setSelectedQuantity and addSelectedQuantity apply no bounds.
     */
    private int selectedQuantity = 0;

    private int installments;

    private double bestPrice;
    private double listPrice;
    private double tax;
    /**
     * Null means there is no selling price: getDiscountedPriceWithoutTaxes ignores it,
     * getSellingPriceFormatted formats 0, and hasSellingPrice reports false.
     */
    private Double sellingPrice = null;
    private double installmentPrice;
    /**
     * Factor applied to bestPrice and listPrice, and used to convert between the stored count and
     * the displayed amount or weight. The constructor starts it at 1.0, so prices are unscaled by
     * default.
     */
    private double unitMultiplier;

    private String name;
    private String productName;
    private String brand;
    private Integer brandId;

    private String refId;
    private String EAN;
    private String measurementUnit;
    private String[] variations;
    private TreeMap<String, String> productClusters;
    private String[] images;
    /**
     * Maps a variation name to this SKU's value for it. getVariationValue replaces an "N/A" value
     * with the SKU name when it is the only entry.
     */
    private final HashMap<String, String> variationsValue = new HashMap<>();
    private LegalPrice legalPrice;
    private final List<Promotion> promotionList = new ArrayList<>();
    private boolean available;
    /**
     * Epoch milliseconds at which promotion data expires; null keeps the data valid indefinitely.
     */
    private Long promotionsOutdatedTime;
    private boolean expressDelivery = false;
    private Integer cartLimit;
    private boolean usesOtherCurrency;
    private boolean canPayInFees;
    private CartType cartType;
    private final List<String> categoryIds = new ArrayList<>();
    private String measurementUnitUn;
    private Double unitMultiplierUn;
    /**
     * When true, the best, discounted, list, selling, legal and per-unit price getters all add tax
     * to their result.
     */
    private boolean includeTaxInPrice;
    private boolean hasNoTaxesPromotion;
    private String sellerId;

    /**
     * Starts with sellerId "1", zero prices and stock, no selling price, and a unit multiplier of
     * 1.0.
     */
    public Sku(){
        this.selectedQuantity = 0;
        this.id = null;
        this.stock = 0;
        this.bestPrice = 0;
        this.listPrice = 0;
        this.sellingPrice = null;
        this.unitMultiplier = 1.0;
        this.name = null;
        this.productName = null;
        legalPrice = null;
        installmentPrice = 0;
        available = false;
        usesOtherCurrency = false;
        canPayInFees = false;
        cartType = null;
        includeTaxInPrice = false;
        hasNoTaxesPromotion = false;
        sellerId = "1";
    }

    private void formatPrice(double price, ValueRunner<String> function) {
        formatPrice(price, false, function);
    }

    /**
     * byUnit and usesOtherCurrency are forwarded to the store component's converter, which hands
     * the formatted text to the callback.
     */
    private void formatPrice(double price, boolean byUnit, ValueRunner<String> function) {
        StoreConfig.getComponent().convertPrice(price, usesOtherCurrency, byUnit, function);
    }

    /**
     * Takes the smaller of the scaled best price and the selling price. For example, best 4.00 ×
     * multiplier 2 = 8.00 against selling 7.50 gives 7.50, while a null or NaN selling price
     * leaves 8.00. Tax is never added here.
     */
    private double getDiscountedPriceWithoutTaxes() {
        double price = bestPrice * unitMultiplier;
        return (sellingPrice == null || Double.isNaN(sellingPrice)) ? price
                : Math.min(price, sellingPrice);
    }

    /**
     * Returns 0 when there is neither a best price nor a nonzero selling price, or when the list
     * price is 0, which also keeps the division below from a zero divisor.
     */
    private int getPriceDiffPercentage() {
        if (bestPrice == 0 && (sellingPrice == null || sellingPrice == 0)) {
            return 0;
        } else if (this.getListPrice() != 0) {
            double discountPrice = getDiscountedPrice();
            double normalPrice = getListPrice();
            // Both prices are set to two decimals and the quotient keeps that scale, so the result
            // is a whole percent. For example, list 10.00 and discounted 7.50 give (10.00 − 7.50)
            // / 10.00 = 0.25, and 0.25 × 100 = 25.
            BigDecimal one = BigDecimal.valueOf(discountPrice)
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal porcentPrice = BigDecimal.valueOf(normalPrice)
                    .setScale(2, RoundingMode.HALF_UP);
            return porcentPrice.subtract(one)
                    .divide(porcentPrice, 4)
                    .multiply(new BigDecimal(100))
                    .intValue();
        } else {
            return 0;
        }
    }

    /**
     * instanceof is false for null, so both null and "N/A" in any letter case are rejected.
     */
    public static boolean isValidVariationValue(String mVal) {
        return (mVal instanceof String) && !mVal.equalsIgnoreCase(Sku.NA);
    }

    /**
     * Each call replaces the expiry time with the one given, and the list is re-sorted in
     * Promotion's natural order after every insert.
     */
    public void addPromotion(Promotion promotion, Long promotionsOutdatedTime) {
        this.promotionsOutdatedTime=promotionsOutdatedTime;
        promotionList.add(promotion);
        if(promotionList.size()>1) {
            Collections.sort(promotionList);
        }
    }

    public void addSelectedQuantity(int quantity) {
        this.selectedQuantity = this.selectedQuantity + quantity;
    }


    public void addVariationsValue(String key, String value){
        variationsValue.put(key, value);
    }

    public boolean canPayInFees() {
        return canPayInFees;
    }

    public void clearPromotions(){
        promotionList.clear();
    }

    public void decreaseSelectedQuantity() {
        if (selectedQuantity > 0) {
            selectedQuantity--;
        }
    }

    /**
     * Formats getBestPrice, so the multiplier and any included tax are applied before conversion.
     */
    public void getBestPriceFormatted(ValueRunner<String> function) {
        formatPrice(getBestPrice(), function);
    }

    /**
     * Price raw - w/o formatting
     */
    public double getBestPrice() {
        double result = bestPrice * unitMultiplier;
        if (includeTaxInPrice) result += tax;
        return result;
    }

    public String getBrand() {
        return brand;
    }

    public Integer getBrandId() {
        return brandId;
    }

    /**
     * A null limit is reported as 0.
     */
    public Integer getCartLimit() {
        return cartLimit != null ? cartLimit : 0;
    }

    public CartType getCartType() {
        return cartType;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public double getDiscountedPrice() {
        double result = getDiscountedPriceWithoutTaxes();
        if (includeTaxInPrice) result += tax;
        return result;
    }

    public void getDiscountedPriceFormatted(ValueRunner<String> f) {
        formatPrice(getDiscountedPrice(), f);
    }

    /**
     * Resizes the first image to 500 × 500, so images must be set and non-empty.
     */
    public String getMainImage(){
        return VtexApi.replaceImageSize(this.images[0], 500, 500);
    }

    public String getMainImage(int width, int height) {
        return VtexApi.replaceImageSize(this.images[0], width, height);
    }

    /**
     * Weighted items show weight text such as "750 g" only when the store's cache flag is on.
     * Otherwise the count is shown, scaled by getIntegerDisplayableQuantity.
     */
    public String getDisplayableQuantity(int selectedQuantity){
        if(StoreConfig.getComponent().isCacheEnabled() && hasWeight()) {
            return getWeightFormatted(selectedQuantity);
        } else {
            return String.valueOf(getIntegerDisplayableQuantity(selectedQuantity));
        }
    }

    public String getEAN() {
        return EAN;
    }

    public String getId(){
        return id;
    }

    public String[] getImages(){
        return images;
    }

    public String[] getImages(int width, int height) {
        String[] result = new String[this.images.length];
        for (int i = 0; i < this.images.length; i++) {
            result[i] = VtexApi.replaceImageSize(this.images[i], width, height);
        }
        return result;
    }

    public double getInstallmentPrice() {
        return this.installmentPrice;
    }

    public void getInstallmentPriceFormatted(ValueRunner<String> f) {
        // A zero installment price falls back to the raw best price, without the unit multiplier
        // or tax.
        double price = installmentPrice != 0.0 ? installmentPrice : bestPrice;
        formatPrice(price, f);
    }

    public int getInstallments() {
        return this.installments;
    }

    public Integer getIntegerDisplayableQuantity(int quantity) {
        // The scaled quantity is truncated to int; e.g. 6 × 0.5 = 3, the inverse of getQuantityFromUi.
        return StoreConfig.getComponent().isInstallmentEnabledFlag() ? (int) (quantity * unitMultiplier) : quantity;
    }

    public String getLabelName() {
        if(promotionList.isEmpty())
            return "";
        // Starts from the first entry even if inactive; an active one replaces an inactive pick or
        // one with a higher priority number, and the final check hides an inactive pick.
        Promotion selectedPromotion = promotionList.get(0);
        for(Promotion promotion : promotionList){
            if(promotion.isActive() && (!selectedPromotion.isActive() || promotion.getLabelPriority() < selectedPromotion.getLabelPriority())){
                selectedPromotion = promotion;
            }
        }
        return selectedPromotion.isActive() ? selectedPromotion.getLabelName() : "";
    }

    public LegalPrice getLegalPrice() {
        return legalPrice;
    }

    /**
     * With no legal price the callback receives null. Otherwise the unscaled best price is divided
     * by the legal price's multiplier, tax is added if included, and " x " plus the unit is
     * appended. For example, 12.00 / 4 = 3.00 is formatted and followed by the unit.
     */
    public void getLegalPriceFormatted(ValueRunner<String> function) {
        if (legalPrice == null) {
            function.run(null);
            return;
        }
        final LegalPrice lp = legalPrice;
        double price = bestPrice/lp.multiplier;
        if (includeTaxInPrice) price += tax;
        formatPrice(price, p -> function.run(p+" x "+legalPrice.unit));
    }

    public double getListPrice() {
        double result = listPrice * unitMultiplier;
        if (includeTaxInPrice) {
            // Scale the tax in proportion to the list price
            double dp = getDiscountedPrice();
            // dp − tax is the tax-free discounted price. For example, list 20.00, tax-free
            // discounted 10.00 and tax 1.00 give 20.00 + 20.00 × 1.00 / 10.00 = 22.00, while equal
            // prices simply get the plain tax.
            result += (result != (dp-tax)) ? (result * tax)/(dp-tax) : tax;
        }
        return result;
    }

    public void getListPriceFormatted(ValueRunner<String> f) {
        formatPrice(getListPrice(), f);
    }

    public String getMeasurementUnit() {
        return measurementUnit;
    }

    public String getMeasurementUnitUn() {
        return measurementUnitUn;
    }

    public String getName() {
        return name;
    }

    /**
     * The per-unit price is the tax-free discounted price divided by unitMultiplier; for example,
     * 5.00 with a 0.5 multiplier gives 10.00. Tax is then added, and the result is multiplied by
     * unitMultiplierUn when set. The label prefers measurementUnitUn over measurementUnit. When no
     * unit multiplier is shown, the legal-price text is used instead.
     */
    public void getPriceByUnitFormatted(final ValueRunner<String> f) {
        if (showUnitMultiplier()) {
            final String unit = !AppUtils.isBlank(measurementUnitUn) ? measurementUnitUn : measurementUnit;
            double price = (getDiscountedPriceWithoutTaxes()/unitMultiplier);
            if (includeTaxInPrice) price += tax;
            if (unitMultiplierUn != null) price *= unitMultiplierUn;
            formatPrice(price, true, p -> f.run(p+" x "+unit));
        } else {
            getLegalPriceFormatted(f);
        }
    }

    /**
     * The percentage is the format argument of one of two string resources, chosen by the
     * price-highlight flag.
     */
    public String getPriceDiffPercentageFormatted(Context context) {
        int priceDiff = getPriceDiffPercentage();
        int resId = FeatureFlags.priceHighlightEnabled ? R.string.priceHighlight : R.string.simplePriceHighlight;
        return context.getString(resId, priceDiff);
    }

    public TreeMap<String,String> getProductClusters() {
        return productClusters;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Outdated promotion data yields a fresh empty list. Otherwise the internal list itself is
     * returned, so changes made through it affect this SKU.
     */
    public List<Promotion> getPromotionList() {
        return hasOutdatedPromotionsInfo() ? new ArrayList<>() : promotionList;
    }

    /**
     * Scales the units value by the store's maximum quantity, divides by 1000 and then by
     * unitMultiplier, and truncates toward zero.
     */
    public int getQuantityFromExpressModeUnits(int units) {
        return (int)( ((units*StoreConfig.getComponent().getMaxQuantity()) / 1000) / unitMultiplier );
    }

    /**
     * Reverses getDisplayableQuantity. Weight text goes through getQuantityFromWeight. Otherwise
     * the number is parsed and, with the installment flag on, divided by unitMultiplier and
     * truncated; for example, "3" with 0.5 gives 6. Non-numeric text makes parseInt throw
     * NumberFormatException.
     */
    public int getQuantityFromUi(String strSelectedQuantity) {
        if(StoreConfig.getComponent().isCacheEnabled() && hasWeight()){
            return getQuantityFromWeight(strSelectedQuantity);
        }else{
            int quantity = Integer.parseInt(strSelectedQuantity);
            if(StoreConfig.getComponent().isInstallmentEnabledFlag()) {
                quantity = (int) ((quantity) * (1.0 / unitMultiplier));
            }
            return quantity;
        }
    }

    /**
     * Expects "<number> <unit>" separated by one space, and a "g" unit converts grams to kilograms
     * first. With multiplier 0.25, "750 g" gives 0.75 / 0.25 = 3 and "1.5 Kg" gives 6. The result
     * is rounded to the nearest count.
     */
    public int getQuantityFromWeight(String strSelectedQuantity) {
        String[] parts = strSelectedQuantity.split(" ");
        double selectedQuantity = Double.parseDouble(parts[0]);
        double divisor = parts[1].equalsIgnoreCase("g") ? (selectedQuantity / 1000) / unitMultiplier
                : selectedQuantity / unitMultiplier;
        return (int)Math.round(divisor);
    }

    public String getRefId() {
        return refId;
    }

    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    /**
     * Weight in grams; for example, 3 × 0.25 × 1000 = 750.0. SKUs without weight give 0.0.
     */
    public Double getSelectedWeight() {
        return hasWeight() ? selectedQuantity * unitMultiplier * 1000 : 0.0;
    }

    public String getSellerId() {
        return sellerId;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void getSellingPriceFormatted(ValueRunner<String> f) {
        double sp = 0;
        if (sellingPrice != null) {
            sp = sellingPrice;
            if (includeTaxInPrice) sp += tax;
        }
        formatPrice(sp, f);
    }

    public int getStock() {
        return stock;
    }

    public double getUnitMultiplier() {
        return unitMultiplier;
    }

    public double getUnitMultiplierUn() {
        return unitMultiplierUn;
    }

    /**
     * A missing key stays null, since instanceof is false for null.
     */
    public String getVariationValue(String variation){
        String val = variationsValue.get(variation);
        if (val instanceof String && val.equalsIgnoreCase(NA) && variationsValue.size()==1) {
            val = getName();
        }
        return val;
    }

    public String[] getVariations(){
        return variations;
    }

    /**
     * Amounts of at least one kilogram print with up to three decimals and a '.' separator; for
     * example, 6 × 0.25 = 1.5 gives "1.5 Kg". Smaller amounts print as whole grams; for example, 3
     * × 0.25 gives "750 g".
     */
    public String getWeightFormatted(double selectedQuantity) {
        selectedQuantity*=unitMultiplier;

        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');

        return selectedQuantity>=1 ?
                new DecimalFormat("#.###", otherSymbols).format(selectedQuantity) +" Kg" :
                new DecimalFormat("#").format(selectedQuantity*1000) +" g";
    }

    public boolean hasActivePromotions(){
        if(hasOutdatedPromotionsInfo() || getPromotionList().isEmpty())
            return false;
        boolean activePromotion = false;
        // The loop body is empty. The update clause records whether entry i is active before
        // incrementing, and the condition stops at the first active promotion.
        for(int i=0; i<getPromotionList().size() && !activePromotion; activePromotion = getPromotionList().get(i).isActive(), i++);
        return activePromotion;
    }

    /**
     * productClusters must be set when the store has a simple cart, because the key lookup then
     * runs on it.
     */
    public boolean hasCrossDelivery() {
        return StoreConfig.getComponent().hasSimpleCart() && productClusters.containsKey(StoreConfig.getComponent().getSortOrder());
    }

    public boolean hasInstallments() {
        return this.installments > 1;
    }

    public boolean hasLabelPromotion() {
        if(hasOutdatedPromotionsInfo())
            return false;
        boolean haveLabelPromotion = false;
        // Uses the same empty-body pattern as hasActivePromotions, stopping at the first promotion
        // that both has a label and is active. An empty list leaves the flag false.
        for(int i=0; i<getPromotionList().size() && !haveLabelPromotion; haveLabelPromotion = (getPromotionList().get(i).hasLabel()
                && getPromotionList().get(i).isActive()), i++);
        return haveLabelPromotion;
    }

    public boolean hasNoTaxesPromotion() {
        // The flag counts only when the selling price is absent or differs from the best price.
        return hasNoTaxesPromotion && !(sellingPrice!=null && sellingPrice==bestPrice);
    }

    public boolean hasOutdatedPromotionsInfo(){
        Date currentDate=new Date();
        // A null expiry never counts as outdated.
        return promotionsOutdatedTime != null && currentDate.getTime() >= promotionsOutdatedTime;
    }

    /**
     * Tests refId against each prefix in turn. A null list returns false, but refId itself must be
     * set.
     */
    public boolean hasPrefix(List<String> prefixes) {
        if (prefixes == null) return false;
        for (String prefix : prefixes) {
            if (refId.startsWith(prefix)) return true;
        }
        return false;
    }

    public boolean hasSellingPrice(){
        return sellingPrice != null;
    }

    public boolean hasStock() {
        // True for any nonzero stock, or when available was set true.
        return stock!=0 || available;
    }

    public boolean hasWeight() {
        // measurementUnit must be non-null here; "kg" and "gr" match in any letter case.
        return measurementUnit.equalsIgnoreCase("kg") || measurementUnit.equalsIgnoreCase("gr");
    }

    public void increaseSelectedQuantity() {
        if (selectedQuantity < 1000) {
            selectedQuantity++;
        }
    }

    public boolean isExpressDeliverySupported() {
        return expressDelivery;
    }

    public void setAvailable(boolean available){
        this.available=available;
    }

    public void setBestPrice(double bestPrice) {
        this.bestPrice = bestPrice;
    }

    public void setBestPrice(Sku old) {
        this.bestPrice = old.bestPrice;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    public void setCanPayInFees(boolean canPayInFees) {
        this.canPayInFees = canPayInFees;
    }

    public void setCartLimit(Integer cartLimit) {
        this.cartLimit = cartLimit;
    }

    public void setCartType(CartType cartType) {
        this.cartType = cartType;
    }

    /**
     * Splits a slash-delimited path and drops blank pieces; for example, "/12/34/" gives ["12",
     * "34"]. Earlier ids are discarded.
     */
    public void setCategoryIds(String categoryIds) {
        this.categoryIds.clear();
        for (String id : categoryIds.split("/")) {
            if (!AppUtils.isBlank(id)) this.categoryIds.add(id);
        }
    }

    public void setEAN(String EAN) {
        this.EAN = EAN;
    }

    public void setExpressDelivery(boolean expressDelivery) {
        this.expressDelivery = expressDelivery;
    }

    public void setHasNoTaxesPromotion(boolean hasNoTaxesPromotion) {
        this.hasNoTaxesPromotion = hasNoTaxesPromotion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setIncludeTaxInPrice(boolean includeTaxInPrice) {
        this.includeTaxInPrice = includeTaxInPrice;
    }

    public void setInstallmentPrice(double installmentPrice) {
        this.installmentPrice = installmentPrice;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public void setLegalPrice(LegalPrice legalPrice) {
        this.legalPrice = legalPrice;
    }

    public void setListPrice(double listPrice) {
        this.listPrice = listPrice;
    }

    public void setListPrice(Sku old) {
        this.listPrice = old.listPrice;
    }

    public void setMeasurementUnit(String measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    public void setMeasurementUnitUn(String measurementUnitUn) {
        this.measurementUnitUn = measurementUnitUn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductClusters(TreeMap<String, String> productClusters) {
        this.productClusters = productClusters;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setSelectedQuantity(int selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public void setSellingPrice(double p) { this.sellingPrice = p; }

    public void setStock(int stock) {
        this.stock = stock;
        // Setting stock also recomputes available, overriding an earlier setAvailable call.
        this.available = stock > 0;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setUnitMultiplier(double unitMultiplier) {
        this.unitMultiplier = unitMultiplier;
    }

    public void setUnitMultiplierUn(double unitMultiplierUn) {
        this.unitMultiplierUn = unitMultiplierUn;
    }

    public void setUsesOtherCurrency(boolean usesOtherCurrency) {
        this.usesOtherCurrency = usesOtherCurrency;
    }

    public void setVariations(String[] variations){
        this.variations = variations;
    }

    /**
     * Shows the list price only when the discount percentage reaches the store component's
     * getSearchRadius value and the discounted price is actually lower.
     */
    public boolean showListPrice() {
        return (getPriceDiffPercentage() >= StoreConfig.getComponent().getSearchRadius())
                && (getDiscountedPrice() < getListPrice());
    }

    public boolean showPriceByUnit(){
        return (legalPrice!=null) || showUnitMultiplier();
    }

    /**
     * Uses the store's getPageLimit value as the minimum percentage. With price highlighting on,
     * an active label promotion hides the percentage.
     */
    public boolean showPriceDiffPercentage() {
        return (getPriceDiffPercentage() >= StoreConfig.getComponent().getPageLimit())
                && (!FeatureFlags.priceHighlightEnabled || !hasLabelPromotion());
    }

    /**
     * && binds tighter than ||. The result is true in two cases. One is a unit other than "un"
     * when the SKU has weight or hasValidCategory is false. The other is when both alternate unit
     * fields are set and the alternate multiplier is not 1.
     */
    public boolean showUnitMultiplier() {
        return (hasWeight() || !StoreConfig.getComponent().hasValidCategory()) &&
                measurementUnit != null &&
                !measurementUnit.equalsIgnoreCase("un") ||
                measurementUnitUn != null && unitMultiplierUn != null &&
                unitMultiplierUn != 1;
    }

    /**
     * variationsValue, promotionList and categoryIds get new containers, while the arrays, the
     * product clusters and Promotion objects are shared with the source.
     */
    public Sku(Sku sku) {
        this.id = sku.id;
        this.productId = sku.productId;
        this.stock = sku.stock;
        this.selectedQuantity = sku.selectedQuantity;
        this.installments = sku.installments;
        this.bestPrice = sku.bestPrice;
        this.listPrice = sku.listPrice;
        this.tax = sku.tax;
        this.sellingPrice = sku.sellingPrice;
        this.installmentPrice = sku.installmentPrice;
        this.unitMultiplier = sku.unitMultiplier;
        this.name = sku.name;
        this.productName = sku.productName;
        this.brand = sku.brand;
        this.brandId = sku.brandId;
        this.refId = sku.refId;
        this.EAN = sku.EAN;
        this.measurementUnit = sku.measurementUnit;
        this.variations = sku.variations;
        this.images = sku.images;
        this.productClusters = sku.productClusters;
        this.categoryIds.addAll(sku.categoryIds);
        this.variationsValue.putAll(sku.variationsValue);
        this.legalPrice = sku.legalPrice;
        this.promotionList.addAll(sku.promotionList);
        this.available = sku.available;
        this.promotionsOutdatedTime = sku.promotionsOutdatedTime;
        this.usesOtherCurrency = sku.usesOtherCurrency;
        this.canPayInFees = sku.canPayInFees;
        this.cartType = sku.cartType;
        this.expressDelivery = sku.expressDelivery;
        this.cartLimit = sku.cartLimit;
        this.measurementUnitUn = sku.measurementUnitUn;
        this.unitMultiplierUn = sku.unitMultiplierUn;
        this.includeTaxInPrice = sku.includeTaxInPrice;
        this.hasNoTaxesPromotion = sku.hasNoTaxesPromotion;
        this.sellerId = sku.sellerId;
    }
}
