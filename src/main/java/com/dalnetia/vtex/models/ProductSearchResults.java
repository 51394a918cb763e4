/*
 * Turns an OkHttp search Response into search results. The private constructor reads the body
 * once, then parses it either as quick-search results or as products, total count and filters,
 * using VtexApi. The Builder gathers the response and mode flags. Its build method requires a
 * response and passes on the IOException from reading the body. Status code and message are kept
 * for hasErrors, and the list getters return copies.
 */
package com.dalnetia.vtex.models;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.api.VtexApi;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class ProductSearchResults
{

	private final ArrayList<Product> products;
	private ArrayList<Filter> filters;
	/**
	 * Parsed from the "resources" header together with the body, and reset to 0 when products are
	 * reordered by query ids.
	 */
	private float totalResultsCount;
	private final String message;
	private final int responseCode;
	private final HttpUrl searchUrl;
	private QuickSearchResults quickSearchResults;

	/**
	 * body().string() consumes the body, so the same Response cannot be read again afterwards. An
	 * unsuccessful response, or one with no body, leaves empty lists, count 0 and empty
	 * quick-search results.
	 */
	private ProductSearchResults(final Response response,
			boolean isFullTextSearch, boolean isQuickSearch,
			boolean sortProductsByQueryParamIds, final String searchText) throws IOException {
		this.totalResultsCount = 0;
		this.products = new ArrayList<>();
		this.quickSearchResults = new QuickSearchResults();
		this.filters = new ArrayList<>();

		this.message = response.message();
		this.responseCode = response.code();
		this.searchUrl = response.request().url();

		if (response.isSuccessful() && response.body() != null) {
			final String responseBody = response.body().string();

			// A quick search fills only quickSearchResults; products, filters and the count stay
			// empty.
			if (isQuickSearch) {
				quickSearchResults = VtexApi.parseQuickSearch(responseBody, searchText);
			} else {
				ArrayList<Product> products = VtexApi.fetchProductsFromJson(isFullTextSearch, responseBody);
				totalResultsCount = VtexApi.parseTotalCount(response.headers().get("resources"), responseBody);
				
				// The request fq=productId:7&fq=productId:3 yields products in the order 7, then
				// 3. Requested ids not found in the response are skipped. If two parsed products
				// share an id, the later one wins in the map.
				if (sortProductsByQueryParamIds) {

					Map<String, Product> idAndProductMap = new HashMap<>();

					for (Product product : products) {
						idAndProductMap.put(product.getId(), product);
					}

					ArrayList<String> order = new ArrayList<>();

					for (String queryParam : searchUrl.queryParameterValues("fq")) {
						if (queryParam.startsWith("productId:")) {
							order.add(queryParam.replace("productId:", ""));
						}
					}

					products = new ArrayList<>();

					for (String productId : order) {
						Product product = idAndProductMap.get(productId);
						if (product != null) {
							products.add(product);
						}
					}

					totalResultsCount = 0;
				}

				this.products.addAll(products);
				this.filters.addAll(VtexApi.getFilters(isFullTextSearch, searchUrl, responseBody));
			}
		}
	}

	public ArrayList<Filter> getFilters() {
		return new ArrayList<>(filters);
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<Product> getProducts() {
		return new ArrayList<>(products);
	}

	public QuickSearchResults getQuickSearchResults() {
		return quickSearchResults;
	}

	public HttpUrl getSearchUrl() {
		return searchUrl;
	}

	public float getTotalResultsCount() {
		return totalResultsCount;
	}

	/**
	 * Any status of 400 or higher counts as an error, whether or not a body was parsed.
	 */
	public boolean hasErrors() {
		return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
	}

	public static class Builder {

		private Response response;
		private boolean isFullTextSearch;
		private boolean isQuickSearch;
		private boolean sortProductsByIdsInQuery;
		private String searchText;

		/**
		 * A new builder defaults to full-text, non-quick search without reordering.
		 */
		public Builder() {
			this.isFullTextSearch = true;
			this.isQuickSearch = false;
			this.sortProductsByIdsInQuery = false;
		}

		/**
		 * A missing response is rejected before any body is read.
		 */
		public ProductSearchResults build() throws IOException {
			if (this.response == null) {
				throw new RuntimeException("Response parameter cannot be null.");
			}

			return new ProductSearchResults(response, this.isFullTextSearch, this.isQuickSearch, this.sortProductsByIdsInQuery, this.searchText);
		}

		public Builder setFullTextSearch(boolean isFullTextSearch) {
			this.isFullTextSearch = isFullTextSearch;
			return this;
		}

		public Builder setQuickSearch(boolean isQuickSearch) {
			this.isQuickSearch = isQuickSearch;
			return this;
		}

		public Builder setResponse(Response response) {
			this.response = response;
			return this;
		}

		/**
		 * Copies the query text and the two search-mode flags only; the response and the sort flag
		 * must be set separately.
		 */
		public Builder setSearchParameters(ProductSearchParameters parameters) {
			return this
				.setSearchText(parameters.getQuery())
				.setFullTextSearch(parameters.isFullTextSearch())
				.setQuickSearch(parameters.isQuickSearch());
		}

		public Builder setSearchText(String searchText) {
			this.searchText = searchText;
			return this;
		}

		public Builder setSortProductsByIdsInQuery(boolean sortProductsByIdsInQuery) {
			this.sortProductsByIdsInQuery = sortProductsByIdsInQuery;
			return this;
		}
	}
}
