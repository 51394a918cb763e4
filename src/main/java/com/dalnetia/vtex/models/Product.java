/*
 * Holds one catalog product: its prices, descriptive fields, category path, SKUs, specification
 * map and cluster map. From these it works out stock, the main SKU, size variations and the
 * beverage and weighable flags. One selection (product id, SKU id, quantity) can be saved as JSON
 * in app preferences with save. The static restore reads that selection back, searches VtexApi for
 * the saved SKU and sets the saved quantity on the matching SKU of the first result. The
 * size-variation answers are computed once from the SKU list and cached.
 */
package com.dalnetia.vtex.models;

import app.api.AppPreferences;
import app.api.AppUtils;
import app.api.VtexApi;

import android.content.Context;

import app.contracts.ResponseCallback;
import app.contracts.ValueRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.store.StoreConfig;

public class Product implements Serializable
{

	public static final String NO_TAXES_PROMOTION_NAME = "PRODUCTO SIN IVA";
	private static final String PREFS_NAME = "product";
	private static final String PRODUCT_JSON_ID_KEY = "id";
	private static final String PRODUCT_JSON_SKU_KEY = "sku";
	private static final String PRODUCT_JSON_QUANTITY_KEY = "quantity";
	public static final String SPECIFICATION_KEY_BEVERAGE = "esBebida";
	public static final String SPECIFICATION_KEY_WEIGHABLE = "esPesable";
	/**
	 * Compared against lowercased variation names, so "Talla" and "TALLES" both count as size
	 * variations.
	 */
	private static final List<String> POSSIBLE_SIZE_VARIATION_NAMES =
			Arrays.asList("talla", "talle", "talles");

	private float bestPrice;
	private float listPrice;
	private String name;
	private String id;
	private String description;
	private String image;
	private String brand;
	private int brandId;
	private int quantity;
	private ArrayList<String> categories;
	private String categoriesId;
	private ArrayList<Sku> skus;
	private Color color;
	/**
	 * Null means not yet computed. hasSizeVariations fills it once and never recomputes it, so
	 * SKUs added or replaced later are not reflected.
	 */
	private Boolean hasSizeVariations = null;
	private TreeMap<String, String> specifications;
	private TreeMap<String, String> productClusters;
	/**
	 * Built lazily by getSizeVariationsMap and keyed by SKU id. Like hasSizeVariations, it is
	 * fixed after the first call.
	 */
	private HashMap<String, String> sizeVariationsMap = null;
	private String refId;
	private String url;
	private boolean hasNoTaxesPromotion;

	/**
	 * Leaves categories, skus, specifications and productClusters null; only the no-argument
	 * constructor creates them. Methods that use those collections need them set first, for
	 * example skus through setSkus.
	 */
	public Product(String name, String id, String description, String image, String brand, int quantity, int brandId)
	{
		this.name = name;
		this.id = id;
		this.description = description;
		this.image = image;
		this.brand = brand;
		this.quantity = quantity;
		this.brandId = brandId;
	}

	/**
	 * A saved {"id":"10","sku":"55","quantity":2} becomes a search with fq "skuId:55" (page 1,
	 * limit 24). The product returned then has its SKU "55" set to quantity 2. An empty stored
	 * object answers null without any request. Invalid JSON or a missing key goes to onError with
	 * the parse message.
	 */
	public static void restore(final Context context, final ResponseCallback<Product> callback)
	{
		try
		{
			JSONObject o = new JSONObject(AppPreferences.getProduct(context));

			if (o.length() == 0)
			{
				callback.onResponse(null);
			}
			else
			{
				final HashMap<String, String> params = new HashMap<>();
				final HashMap<String, Integer> skus = new HashMap<>();

				params.put("fq", "skuId:" + o.getString(PRODUCT_JSON_SKU_KEY));
				skus.put(o.getString(PRODUCT_JSON_SKU_KEY), o.getInt(PRODUCT_JSON_QUANTITY_KEY));

				VtexApi.searchProducts(
						context,
						new ProductSearchParameters.Builder()
								.setQueryParameters(params)
								.setPage(1)
								.setLimit(24)
								.build(),
						new ResponseCallback<ProductSearchResults>()
						{
							@Override
							public void onResponse(ProductSearchResults r)
							{
								Product product = null;
								ArrayList<Product> products = r.getProducts();

								// No search results means the callback gets null rather than an
								// error.
								if (!products.isEmpty())
								{
									product = products.get(0);
									// If the first product has no SKU with the saved id, it is
									// still returned, only without a selected quantity.
									for (Map.Entry<String, Integer> es : skus.entrySet()) {
										Sku sku = product.getSkuById(es.getKey());
										if (sku != null) {
											sku.setSelectedQuantity(es.getValue());
										}
									}
								}

								callback.onResponse(product);
							}

							@Override
							public void onError(String message)
							{
								callback.onError(message);
							}

							@Override
							public void onUnauthorized()
							{
								callback.onUnauthorized();
							}
						});
			}
		}
		catch (JSONException e)
		{
			callback.onError(e.getMessage());
		}
	}

	public static void restore(Context context, ValueRunner<Product> runner)
	{
	}

	/**
	 * Creates empty collections so that addSku, addSpecifications, addProductCluster and
	 * setCategories can be called right away.
	 */
	public Product()
	{
		name = null;
		id = null;
		description = null;
		image = null;
		quantity = 0;
		categories = new ArrayList<>();
		categoriesId = null;
		skus = new ArrayList<>();
		specifications = new TreeMap<>();
		productClusters = new TreeMap<>();
	}

	public void addProductCluster(String key, String value)
	{
		productClusters.put(key,value);
	}

	public void addSku(Sku sku)
	{
		// Hands this product's cluster map to the SKU before storing it, so each SKU sees the
		// product-level clusters.
		sku.setProductClusters(productClusters);
		skus.add(sku);
	}

	public void addSpecifications(String key, String value)
	{
		// Keys starting with "_" are dropped, so "_internal" never reaches the specifications map.
		if (!key.startsWith("_"))
		{
			specifications.put(key, value);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality depends on the name alone, which keeps it consistent with hashCode. Two
		// products with different ids but the same name are equal. The other product's name must
		// not be null.
		return (obj instanceof Product && ((Product) obj).getName().equals(getName()));
	}

	@Override
	public int hashCode()
	{
		return (name != null ? name.hashCode() : 0);
	}

	public float getBestPrice() {
		return this.bestPrice;
	}

	public String getBrand()
	{
		return brand;
	}

	public int getBrandId()
	{
		return brandId;
	}

	public ArrayList<String> getCategories()
	{
		return categories;
	}

	public String getCategoriesId() {
		return categoriesId;
	}

	/**
	 * "/12/34/" splits into "", "12" and "34", because String.split drops the trailing empty
	 * piece. Blank pieces are then filtered out. categoriesId must have been set.
	 */
	public List<String> getCategoriesIdList() {
		List<String> ids = new ArrayList<>();

		for (String categoryId : categoriesId.split("/")) {
			if (!AppUtils.isBlank(categoryId)) {
				ids.add(categoryId);
			}
		}

		return ids;
	}

	public Color getColor() {
		return color;
	}

	public String getDescription() {
		return this.description;
	}

	public String getId()
	{
		return id;
	}

	public String getImage()
	{
		// Asks for a 500 by 500 image by default.
		return getImage(500, 500);
	}

	public float getListPrice() {
		return this.listPrice;
	}

	/**
	 * When the store searches by category or the user is authenticated, this picks the first SKU
	 * with stock. Otherwise, or when none has stock, it falls back to the first SKU, so an empty
	 * SKU list throws IndexOutOfBoundsException.
	 */
	public Sku getMainSku()
	{
		int i = 0;
		Sku sku = null;

		if (StoreConfig.getComponent().isSearchByCategory()
				|| StoreConfig.getComponent().isAuthenticated())
		{
			while (i < getSkuListSize() && sku == null)
			{
				Sku currentSku = skus.get(i);

				if (currentSku.hasStock())
				{
					sku = currentSku;
				}

				i++;
			}
		}

		if (sku == null)
		{
			sku = skus.get(0);
		}

		return sku;
	}

	public String getName()
	{
		return name;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public String getRefId() {
		return refId;
	}

	/**
	 * Maps each SKU id to the value of its first size-named variation. For variations
	 * ["Color","Talla"], the entry takes getVariationValue("Talla"). The loop condition stops once
	 * the id is recorded. SKUs with no size variation get no entry.
	 */
	public HashMap<String, String> getSizeVariationsMap() {
		if (sizeVariationsMap == null) {
			sizeVariationsMap = new HashMap<>();

			for (Sku sku : skus) {

				String[] variations = sku.getVariations();

				for (int i = 0;
					 !sizeVariationsMap.containsKey(sku.getId()) && variations != null && i < variations.length;
					 i++) {

					String variation = variations[i];

					if (POSSIBLE_SIZE_VARIATION_NAMES.contains(variation.toLowerCase())) {
						sizeVariationsMap.put(sku.getId(), sku.getVariationValue(variation));
					}
				}
			}
		}

		return sizeVariationsMap;
	}

	/**
	 * Returns null instead of throwing when position is past the end.
	 */
	public Sku getSku(int position)
	{
		Sku sku = null;

		if (skus != null && getSkuListSize() > position)
		{
			sku = skus.get(position);
		}

		return sku;
	}

	/**
	 * Linear scan that returns the first SKU whose id equals the argument, or null.
	 */
	public Sku getSkuById(String id)
	{
		int i = 0;
		Sku sku = null;

		while (i < getSkuListSize() && sku == null)
		{
			Sku currentSky = skus.get(i);

			if (currentSky.getId().equals(id))
			{
				sku = skus.get(i);
			}

			i++;
		}

		return sku;
	}

	public int getSkuListSize()
	{
		return skus.size();
	}

	public ArrayList<Sku> getSkus() {
		return skus;
	}
	public TreeMap<String, String> getSpecifications()
	{
		return specifications;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * True only when the store uses a simple cart and the cluster map has a key equal to the
	 * store's sort-order value.
	 */
	public boolean hasCrossDelivery()
	{
		return StoreConfig.getComponent().hasSimpleCart()
				&& productClusters.containsKey(StoreConfig.getComponent().getSortOrder());
	}

	public boolean hasDescription()
	{
		return (description != null && !description.isEmpty());
	}

	public boolean hasNoTaxesPromotion() {
		return hasNoTaxesPromotion;
	}

	/**
	 * Stops at the first SKU reporting outdated promotion info.
	 */
	public boolean hasOutdatedPromotion()
	{
		boolean hasOutdatedPromotion = false;
		Iterator<Sku> iterator = skus.iterator();

		while (iterator.hasNext() && !hasOutdatedPromotion)
		{
			hasOutdatedPromotion = iterator.next().hasOutdatedPromotionsInfo();
		}

		return hasOutdatedPromotion;
	}

	/**
	 * The scan ends at the first variation whose lowercased name is a size name. The result is
	 * then cached in the Boolean field.
	 */
	public boolean hasSizeVariations() {
		if (hasSizeVariations == null) {

			hasSizeVariations = false;

			for (int i = 0; !hasSizeVariations && i < skus.size(); i++) {
				final String[] variations = skus.get(i).getVariations();

				for (int j = 0; !hasSizeVariations && variations != null && j < variations.length; j++) {
					hasSizeVariations = POSSIBLE_SIZE_VARIATION_NAMES
							.contains(variations[j].toLowerCase());
				}
			}
		}

		return hasSizeVariations;
	}

	/**
	 * True as soon as one SKU has stock. An empty SKU list gives false.
	 */
	public boolean hasStock()
	{
		int i = 0;
		boolean hasStock = false;

		while (i < getSkuListSize() && !hasStock)
		{
			hasStock = skus.get(i).hasStock();
			i++;
		}

		return hasStock;
	}

	/**
	 * The key must be present and its value must pass AppUtils.isAffirmative. isWeighable below
	 * follows the same rule.
	 */
	public boolean isBeverage()
	{
		return specifications.containsKey(SPECIFICATION_KEY_BEVERAGE)
				&& AppUtils.isAffirmative(specifications.get(SPECIFICATION_KEY_BEVERAGE));
	}

	public boolean isWeighable()
	{
		return specifications.containsKey(SPECIFICATION_KEY_WEIGHABLE)
				&& AppUtils.isAffirmative(specifications.get(SPECIFICATION_KEY_WEIGHABLE));
	}

	/**
	 * Each call replaces the previously saved selection. If building the JSON fails, nothing is
	 * stored and no error is reported.
	 */
	public void save(Context context, String sku, int quantity)
	{
		try
		{
			JSONObject o = new JSONObject();

			o
				.put(PRODUCT_JSON_ID_KEY, id)
				.put(PRODUCT_JSON_SKU_KEY, sku)
				.put(PRODUCT_JSON_QUANTITY_KEY, quantity);

			AppPreferences.setProduct(context, o.toString());
		}
		catch (JSONException e)
		{
		}
	}

	public void setBestPrice(float bestPrice) {
		this.bestPrice = bestPrice;
	}

	public void setBrand(String brand)
	{
		this.brand = brand;
	}

	public void setBrandId(int brandId)
	{
		this.brandId = brandId;
	}

	/**
	 * "/Frutas / Verduras/Manzanas/" first becomes "/Frutas|||Verduras/Manzanas/", protecting a
	 * slash with spaces on both sides. Dropping the leading character and splitting gives
	 * "Frutas|||Verduras" and "Manzanas". The second loop restores "Frutas / Verduras". Entries
	 * are appended to the existing list without clearing it, and empty text throws from
	 * substring(1).
	 */
	public void setCategories(String text)
	{
		text = text.replaceAll(" +/ +", "|||");

		String[] categories = text.substring(1).split("\\s*/\\s*");

		for (String category : categories)
		{
			this.categories.add(category);
		}

		int count = this.categories.size();
		String category;

		for (int i = 0; i < count; i++)
		{
			category = this.categories.get(i);
			category = category.replace("|||", " / ");
			this.categories.set(i,category);
		}
	}

	public void setCategoriesId(String categoriesId) {
		this.categoriesId = categoriesId;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setHasNoTaxesPromotion(boolean hasNoTaxesPromotion) {
		this.hasNoTaxesPromotion = hasNoTaxesPromotion;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public void setListPrice(float listPrice) {
		this.listPrice = listPrice;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setSkus(ArrayList<Sku> skus) {
		this.skus = skus;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Resizing is done by VtexApi.replaceImageSize on the stored image URL.
	 */
	public String getImage(final int maxWidth, final int maxHeight) {
		return VtexApi.replaceImageSize(this.image, maxWidth, maxHeight);
	}

	public interface OnProductItemClickListener
	{
		void onItemClick(Product product);
	}
}
