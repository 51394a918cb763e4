package app.contracts;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;

/**
 * Prices and discounts are plain ints; the index-based methods take a position.
 */
public interface ProductPricing {

    void applyProductPrice(Product product);

    int quantityFor(int index);

    int skuListPriceOf(Sku sku);

    int discountFor(int index);

    int skuPriceOf(Sku sku);

}
