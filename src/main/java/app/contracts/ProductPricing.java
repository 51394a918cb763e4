package app.contracts;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;

/**
 * Prices and discounts are plain ints; the index-based methods take a position.
 */
public interface ProductPricing {

    void onProductClicked(Product product);

    int addOneAt(int index);

    int addOne(Sku sku);

    int subtractOneAt(int index);

    int subtractOne(Sku sku);

}
