/*
 * Collects quick-search suggestions as lightweight category and product entries. They come from
 * JSON taxonomy and product arrays, autocomplete results or full catalog products. addCategories
 * walks each category tree recursively, keeps nodes with a nonzero count and sorts the whole list
 * by count, highest first. getCategories exposes at most the first three. Categories from
 * autocomplete carry INVALID_ID and count 0.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickSearchResults
{

	private static final String COUNT_TAG = "count";
	private static final String CATEGORY_TAXON_ID_TAG = "taxon_id";
	private static final String CATEGORY_NAME_TAG = "name";
	private static final String CHILDREN_TAG = "children";
	private static final String PRODUCT_ID_TAG = "product_id";
	private static final String PRODUCT_TITLE_TAG = "title";
	public static final String TAXONOMY_VIEW_TAG = "view";

	private final List<Category> categories;
	private final List<Product> products;

	public QuickSearchResults() {
		this.categories = new ArrayList<>();
		this.products = new ArrayList<>();
	}

	/**
	 * A node with count 0 returns before its children, so its whole subtree is skipped. A node
	 * without a view object is not added itself, but its children are still visited.
	 */
	private void addCategory(JSONObject categoryObject) {
		if (categoryObject == null) {
			return;
		}

		int count = categoryObject.optInt(COUNT_TAG, 0);

		if (count == 0) return;

		// Category object
		JSONObject categoryViewObject = categoryObject.optJSONObject(TAXONOMY_VIEW_TAG);

		if (categoryViewObject != null) {
			categories.add(new Category(
					categoryViewObject.optInt(CATEGORY_TAXON_ID_TAG),
					categoryViewObject.optString(CATEGORY_NAME_TAG),
					count
			));
		}

		// Subcategories objects
		JSONArray children = categoryObject.optJSONArray(CHILDREN_TAG);

		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				addCategory(children.optJSONObject(i));
			}
		}
	}

	public void addAutoCompleteResult(AutoCompleteSearchResult result) {
		if (result.isProductResult()) {
			products.add(new Product(result.getProductId(), result.getName()));
		} else {
			categories.add(new Category(result.getName()));
		}
	}

	public void addCategories(JSONArray categories) {
		for (int i = 0; i < categories.length(); i++) {
			addCategory(categories.optJSONObject(i));
		}

		// Compares category2 to category1, giving descending counts. Earlier autocomplete
		// categories have count 0 and end up last.
		Collections.sort(this.categories, (category1, category2) -> Integer
				.valueOf(Category.getCount(category2))
				.compareTo(Category.getCount(category1)));
	}

	/**
	 * Non-object entries are skipped. Missing id or title fields become "" through optString.
	 */
	public void addProducts(JSONArray products) {
		for (int i = 0; i < products.length(); i++) {
			JSONObject productObject = products.optJSONObject(i);

			if (productObject != null) {
				this.products.add(
						new Product(
								productObject.optString(PRODUCT_ID_TAG),
								productObject.optString(PRODUCT_TITLE_TAG)
						));
			}
		}
	}

	public List<Category> getCategories() {
		// Returns a subList view of the internal list, not a copy, capped at three entries.
		return this.categories.subList(0, Math.min(this.categories.size(), 3));
	}

	public List<Product> getProducts() {
		return new ArrayList<>(this.products);
	}

	/**
	 * Keeps only id and name from each full catalog product.
	 */
	public void addProducts(ArrayList<com.dalnetia.vtex.models.Product> products) {
		for (com.dalnetia.vtex.models.Product product : products) {
			this.products.add(new Product(product.getId(), product.getName()));
		}
	}

	public static class Category {

		/**
		 * Id given to autocomplete categories, which have no taxon id. isFromAutoComplete tests
		 * for it.
		 */
		public static final int INVALID_ID = -1;
		private final int count;

		public final int id;
		public final String name;

		private Category(int id, String name, int count) {
			this.count = count;
			this.id = id;
			this.name = name;
		}

		/**
		 * Static package-level accessor so the sort in addCategories can read the private count.
		 */
		static int getCount(Category category) {
			return category.count;
		}

		public boolean isFromAutoComplete() {
			return this.id == INVALID_ID;
		}

		private Category(String name) {
			this.count = 0;
			this.id = INVALID_ID;
			this.name = name;
		}
	}

	public static class Product {

		public final String id;
		public final String name;

		private Product(String id, String name) {
			this.id = id;
			this.name = name;
		}

	}
}
