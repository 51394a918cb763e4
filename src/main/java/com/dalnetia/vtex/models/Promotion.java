package com.dalnetia.vtex.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.store.StoreConfig;

/**
 * Promotion read through Gson field names. Sorting is ascending by numeric priority, so lower
 * numbers come first.
 */
public class Promotion implements Comparable<Promotion> {
    public static final String LOG_ERROR = "PROMOTION ERROR";
    public static final Integer NO_IMAGE_RESOURCE_ID = -1;
    /**
     * Read once when the class loads, so StoreConfig must be ready before the first Promotion is
     * used.
     */
    private static final Map<String, Integer> hashImage = StoreConfig.getComponent().getHeaders();
    private static final String PROMOTION_SEPARATOR = ":";
    private static final char LABEL_SEPARATOR = '-';
    private Date start;
    private Date end;
    private String type;
    private List<String> skus;
    private List<String> brands;
    private List<String> products;

    @SerializedName("skus_group_2")
    private List<String> skusGroup2;

    @SerializedName("exclude_categories")
    private List<String> excludedCategories;

    @SerializedName("exclude_skus")
    private List<String> excludedSkus;

    @SerializedName("exclude_sku_prefixes")
    private List<String> excludedSkuPrefixes;

    /**
     * The list of SKU prefixes used to determine if a product is included in a
     * promotion.
     */
    @SerializedName("sku_prefixes")
    private List<String> skuPrefixes;
    private List<String> categories;

    @SerializedName("sales_channels")
    private List<String> salesChannels;

    private String code;
    private String discountType;
    private String name;
    private String labelName;
    private Float value;
    private String priority;
    private Integer labelPriority = 99;
    private Boolean cumulative;

    @SerializedName("bannerUrl")
    private String image;

    /**
     * With spaces removed and fewer than two '-', this takes up to two characters before the first
     * '-'. Example: "Promo 10 - 2x1" becomes "Promo10-2x1", giving "10". It returns "" when there
     * is no '-' or when there are two or more.
     */
    private String searchPriorityLabel() {
        String labelPriorityString = "";
        String nameWithourWhitespace = name.replace(" ", "");
        if (StringUtils.countMatches(nameWithourWhitespace, Character.toString(LABEL_SEPARATOR)) < 2) {
            int index = nameWithourWhitespace.indexOf(LABEL_SEPARATOR);
            if (index != -1) {
                labelPriorityString = nameWithourWhitespace.substring(Math.max(0, index - 2),index);
            }
        }
        return labelPriorityString;
    }

    public Promotion() {
    }

    public boolean filtersByCategory() {
        return categories != null && !categories.isEmpty();
    }

    public boolean filtersBySalesChannel() {
        return salesChannels != null && !salesChannels.isEmpty();
    }

    /**
     * Validates if the promotion has at least one SKU included.
     *
     * @return {@code true} if has at least one selected, otherwise {@code false}.
     */
    public boolean filtersBySku() {
        return skus != null && !skus.isEmpty();
    }

    public List<String> getBrands() {
        return brands;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getCode(){
        return code;
    }

    public String getDiscountType() {
        return discountType;
    }

    public Date getEnd() {
        return end;
    }

    public List<String> getExcludedCategories() {
        return excludedCategories;
    }

    /**
     * Retrieves the list of SKU prefixes not included on the promotion.
     *
     * @return the list of SKU prefixes not included on the promotion, or {@code null} if not set.
     */
    public List<String> getExcludedSkuPrefixes() {
        return excludedSkuPrefixes;
    }

    public List<String> getExcludedSkus() {
        return excludedSkus;
    }

    public String getImage() {
        return image;
    }

    /**
     * @return The label name.
     */
    public String getLabelName() {
        return labelName;
    }

    public Integer getLabelPriority() {
        return labelPriority;
    }

    public String getName() {
        return name;
    }

    public Integer getPriority() {
        // A missing or empty priority counts as 99. Non-numeric text throws NumberFormatException.
        return !StringUtils.isEmpty(priority) ? Integer.parseInt(priority) : 99;
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Looks up the lowercased, trimmed name, e.g. "Banco:2x1" becomes "banco:2x1". Returns
     * NO_IMAGE_RESOURCE_ID when neither lookup matches.
     */
    public Integer getPromotionImageResource() {
        Integer headerImageResource = Promotion.NO_IMAGE_RESOURCE_ID;

        String plainName = this.name
            .toLowerCase()
            .trim();

        if (Promotion.hashImage.containsKey(plainName)) {
            headerImageResource = Promotion.hashImage.get(plainName);
        } else if (plainName.contains(Promotion.PROMOTION_SEPARATOR)) {
            // Fall back to the part of the name after the separator.
            String[] promotionName = plainName.split(Promotion.PROMOTION_SEPARATOR);

            // Only names with exactly one separator qualify. The part after it is not trimmed
            // again.
            if (promotionName.length == 2 && Promotion.hashImage.containsKey(promotionName[1])) {
                headerImageResource = Promotion.hashImage.get(promotionName[1]);
            }
        }

        return headerImageResource;
    }

    public List<String> getSalesChannels() {
        return salesChannels;
    }

    public List<String> getSkuPrefixes() {
        return skuPrefixes;
    }

    public List<String> getSkus() {
        return skus;
    }

    public List<String> getSkusGroup2() {
        return skusGroup2;
    }

    public Date getStart() {
        return start;
    }

    public String getType() {
        return type;
    }

    public Float getValue() {
        return value;
    }

    public boolean hasBrand(Integer brandId) {
        String brandIdString = brandId != null ? brandId.toString() : "";

        return brands != null && brands.contains(brandIdString);
    }

    public boolean hasBrand(String brandId) {
        return brands != null && brands.contains(brandId);
    }

    /**
     * productCategories is a "/" path such as "/1/5/". A match on any listed category is enough.
     * An empty path never matches.
     */
    public boolean hasCategory(String productCategories) {
        if (categories != null && !productCategories.isEmpty()) {
            List<String> list = Arrays.asList(productCategories.split("/"));
            for (String category : categories) {
                if (list.contains(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasExcludedCategory(String productCategories) {
        if (excludedCategories != null && !productCategories.isEmpty()) {
            List<String> list = Arrays.asList(productCategories.split("/"));
            for (String category : excludedCategories) {
                if (list.contains(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasExcludedSku(String sku) {
        return excludedSkus != null && excludedSkus.contains(sku);
    }

    public boolean hasImage() {
        return !StringUtils.isEmpty(image);
    }

    /**
     * Checks whether the promotion name contains the word "label".
     * 
     * @return {@code true} if the promotion name contains "label".
     */
    public boolean hasLabel() {
        return this.name.contains("label");
    }

    /**
     * Validates if the promotion lists the given product RefId.
     * 
     * @param refId 
     *   Valid identifier
     * @return {@code true} if the promotion has the {@code refId}, otherwise {@code false}.
     */
    public boolean hasProductRefId(String refId) {
        return products != null && products.contains(refId);
    }

    public boolean hasSalesChannel(String salesChannel) {
        // No listed channels means the promotion applies to every channel.
        return salesChannels == null || salesChannels.isEmpty() || salesChannels.contains(salesChannel);
    }

    public boolean hasSku(String skuId) {
        return skus != null && skus.contains(skuId);
    }

    public boolean hasSkuGroup2(String id) {
        return skusGroup2 != null && skusGroup2.contains(id);
    }

    /**
     * Start is inclusive and end is exclusive. Both dates must be set.
     */
    public boolean isActive() {
        Date today = new Date();
        return today.compareTo(getStart()) >= 0 && today.compareTo(getEnd()) < 0;
    }

    public Boolean isCumulative() {
        return this.cumulative;
    }

    /**
     * Parses the field name to extract the label. The rule consist to extract
     * the substring from the last {@link #LABEL_SEPARATOR LABEL_SEPARATOR}.
     */
    public void parseLabel() {

        if (labelName != null) { // already parsed
            return;
        }

        // Label is the text after the last '-', or the whole name when there is none. For
        // "10-Oferta" it is "Oferta", with priority 10.
        labelName = name.substring(name.lastIndexOf(Promotion.LABEL_SEPARATOR) + 1);
        String priority = searchPriorityLabel();

        // Any missing or unparsable priority falls back to 99, the same default as labelPriority.
        if (!priority.equals("")) {
            try {
                labelPriority = Integer.parseInt(priority);
            } catch (NumberFormatException e) {
                labelPriority = 99;
            }
        } else {
            labelPriority = 99;
        }
    }

    @Override
    public int compareTo(Promotion in) {
        return getPriority() - in.getPriority();
    }
}
