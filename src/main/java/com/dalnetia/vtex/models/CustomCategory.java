/*
 * A category from the custom tree. Its children come from the JSON "children" key, and its search
 * path is a chain of query strings. Each query is classed as a collection, a specification filter
 * or a plain category by substring. setParentsQueries keeps the wanted ancestor queries, and
 * getSearchQuery joins them with this category's own query through VtexApi.buildPath. Child counts
 * and sub-category status come from customChildren and parentsQueries instead of the inherited
 * lists. Breadcrumbs come from searching a given tree for this node.
 */
package com.dalnetia.vtex.models;

import app.api.VtexApi;
import app.store.StoreConfig;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CustomCategory extends Category {
    private static final String MAP_QUERY_TYPE_CATEGORY = "c";
    private static final String MAP_QUERY_TYPE_COLLECTION = "productClusterIds";
    private static final String MAP_QUERY_TYPE_FILTER = "specificationFilter";

    @SerializedName("children")
    private final List<CustomCategory> customChildren = new ArrayList<>();

    private final ArrayList<String> parentsQueries = new ArrayList<>();

    private boolean isPromotionCategory;
    private String imageUrl;
    private String query;

    private enum QueryType {
        CATEGORY,
        COLLECTION,
        FILTER
    }

    /**
     * The collection check runs first, so a query containing both substrings counts as a
     * collection. Anything else counts as a category. The query must not be null.
     */
    private QueryType getQueryType(String query) {
        if (query.contains(MAP_QUERY_TYPE_COLLECTION)) return QueryType.COLLECTION;
        if (query.contains(MAP_QUERY_TYPE_FILTER)) return QueryType.FILTER;
        return QueryType.CATEGORY;
    }

    @Override
    public ArrayList<String> buildBreadCrumb(List<? extends Category> categories) {
        ArrayList<String> nameTree = new ArrayList<>();

        if (categories != null) {
            for (Category category : categories) {
                if (!this.equals(category)) {
                    ArrayList<String> filterTree = buildBreadCrumb(((CustomCategory) category).getCustomChildren());
                    if (!filterTree.isEmpty()) {
                        nameTree.add(category.getName());
                        nameTree.addAll(filterTree);
                        return nameTree;
                    }
                } else {
                    nameTree.add(category.getName());
                    return nameTree;
                }
            }
        }

        return nameTree;
    }

    @Override
    public int getChildrenSize() {
        return customChildren.size();
    }

    public List<CustomCategory> getCustomChildren() {
        return customChildren;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getParentsQuantity() {
        return parentsQueries.size();
    }

    public List<String> getParentsQueries() {
        return parentsQueries;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String getSearchQuery() {
        ArrayList<String> queries = new ArrayList<>(parentsQueries);
        queries.add(getQuery());

        // The ancestor queries come first, in the order setParentsQueries kept them, and this
        // category's query comes last.
        return VtexApi.buildPath(queries);
    }

    public boolean isPromotionCategory() {
        return isPromotionCategory;
    }

    @Override
    public boolean isSubCategory() {
        return !parentsQueries.isEmpty();
    }

    /**
     * Replaces the contents in place, so a list obtained earlier from getCustomChildren reflects
     * the new children.
     */
    public void setCustomChildren(List<CustomCategory> customChildren) {
        this.customChildren.clear();
        this.customChildren.addAll(customChildren);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsPromotionCategory(boolean isPromotionCategory) {
        this.isPromotionCategory = isPromotionCategory;
    }

    /**
     * Must run after setQuery, because this category's own query type is read first. Unless
     * StoreConfig shows prices, an ancestor query of the same type as this one is dropped.
     * Example: with prices hidden, a category query under a category parent is not kept, but one
     * under a collection parent is. Each call appends to the list, so repeated calls accumulate.
     */
    public void setParentsQueries(List<String> parentsQueries) {
        QueryType queryType = getQueryType(getQuery());
        for (String parentQuery : parentsQueries) {
            boolean addCondition = StoreConfig.getComponent().isPriceVisible() || queryType != getQueryType(parentQuery);
            if (addCondition) {
                this.parentsQueries.add(parentQuery);
            }
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
