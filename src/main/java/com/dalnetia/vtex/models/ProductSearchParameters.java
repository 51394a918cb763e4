/*
 * The nested Builder collects settings across chained setters, and build() hands the builder to
 * the private constructor, which copies its map and list once more. One builder can therefore keep
 * being changed, or build several instances, without altering instances already built. Unset
 * values keep Java defaults: query null, page null, limit 0, both flags false.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a product search asks for: the query path, extra query parameters, facet links, and an
 * optional 1-based page of a given size. Built once through Builder; the builder copies what it is
 * given, so callers may reuse their maps and lists.
 */
public class ProductSearchParameters {

    private final Map<String, String> queryParameters;
    private final String query;
    private final List<String> filterLinks;
    /**
     * Boxed so that "no page" is distinct from page 0; it stays null unless Builder.setPage was
     * called.
     */
    private final Integer page;
    /**
     * Is 0 unless Builder.setLimit was called, and nothing here checks its range.
     */
    private final int limit;
    private final boolean fullTextSearch;
    private final boolean quickSearch;

    private ProductSearchParameters(Builder builder) {
        // These are fresh copies, separate from the builder's own collections, so a later builder
        // call such as setFilterLinks leaves this instance as it was.
        this.queryParameters = new HashMap<>(builder.queryParameters);
        this.query = builder.query;
        this.filterLinks = new ArrayList<>(builder.filterLinks);
        this.page = builder.page;
        this.limit = builder.limit;
        this.fullTextSearch = builder.fullTextSearch;
        this.quickSearch = builder.quickSearch;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getFilterLinks() {
        return filterLinks;
    }

    /**
     * Null when no page was set, in which case no range is requested.
     */
    public Integer getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isFullTextSearch() {
        return fullTextSearch;
    }

    public boolean isQuickSearch() {
        return quickSearch;
    }

    public static class Builder {
        private final Map<String, String> queryParameters = new HashMap<>();
        private String query;
        private final List<String> filterLinks = new ArrayList<>();
        private Integer page;
        private int limit;
        private boolean fullTextSearch;
        private boolean quickSearch;

        public Builder setQueryParameters(Map<String, String> queryParameters) {
            // Replaces rather than merges: setQueryParameters({a=1}) then
            // setQueryParameters({b=2}) leaves only {b=2}, and a null argument leaves the map
            // empty.
            this.queryParameters.clear();
            if (queryParameters != null) {
                this.queryParameters.putAll(queryParameters);
            }
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setFilterLinks(List<String> filterLinks) {
            // Replaces rather than appends, like setQueryParameters; a null argument leaves no
            // filter links.
            this.filterLinks.clear();
            if (filterLinks != null) {
                this.filterLinks.addAll(filterLinks);
            }
            return this;
        }

        /**
         * Takes a primitive int, so once it is called this builder's page can no longer return to
         * null.
         */
        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setFullTextSearch(boolean fullTextSearch) {
            this.fullTextSearch = fullTextSearch;
            return this;
        }

        public Builder setQuickSearch(boolean quickSearch) {
            this.quickSearch = quickSearch;
            return this;
        }

        public ProductSearchParameters build() {
            // Can be called repeatedly; each call makes a separate instance from the builder's
            // current settings.
            return new ProductSearchParameters(this);
        }
    }
}
