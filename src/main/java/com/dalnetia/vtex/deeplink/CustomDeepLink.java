package com.dalnetia.vtex.deeplink;

import android.net.Uri;
import android.os.Bundle;

/**
 * A deep link as DeepLinkRouter hands it to Main: its type, the full URL and the values that the
 * matched URI template carried.
 */
public class CustomDeepLink {

    public enum Type {
        PRODUCT_LINK,
        SEARCH,
        COLLECTION,
        CATEGORY
    }

    private final Type type;
    private final String url;
    private final Bundle parameters;

    CustomDeepLink(Type type, String url, Bundle parameters) {
        this.type = type;
        this.url = url;
        this.parameters = parameters;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * "/{productLink}/p", the product path as the store's product URLs give it.
     */
    public String getProductLink() {
        return "/" + Uri.decode(parameters.getString(DeepLinkRouter.PRODUCT_LINK)) + "/p";
    }

    /**
     * The link's query, e.g. "?ft=leche" for a search URL ending in "/busca?ft=leche".
     */
    public String getSearchParameters() {
        String query = url != null ? Uri.parse(url).getEncodedQuery() : null;
        return "?" + (query != null ? query : "");
    }

    public String getCollectionId() {
        return parameters.getString(DeepLinkRouter.COLLECTION_ID);
    }

    public String getCollectionName() {
        return Uri.decode(parameters.getString(DeepLinkRouter.COLLECTION_NAME));
    }

    /**
     * Null when the link's category id is not a number.
     */
    public Integer getCategoryId() {
        try {
            return Integer.valueOf(parameters.getString(DeepLinkRouter.CATEGORY_ID));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
