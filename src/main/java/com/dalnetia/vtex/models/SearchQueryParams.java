/*
 * Holds a search query and its filter list. Each constructor copies filters into its own list and
 * getFilters returns a copy, so callers cannot change an instance's filters. The third constructor
 * keeps the old query and appends the new filters after the old ones.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryParams {

	private final List<String> filters;
	private final String query;

	public SearchQueryParams(String query) {
		this.filters = new ArrayList<>();
		this.query = query;
	}

	public SearchQueryParams(String query, List<String> filters) {
		this.filters = new ArrayList<>();
		this.query = query;
		this.filters.addAll(filters);
	}
	
	public SearchQueryParams(SearchQueryParams oldParams, ArrayList<String> filters) {
		this.filters = new ArrayList<>();
		this.query = oldParams.query;
		this.filters.addAll(oldParams.filters);
		this.filters.addAll(filters);
	}

	public List<String> getFilters() {
		return new ArrayList<>(this.filters);
	}

	public String getQuery() {
		return this.query;
	}
}
