package app.contracts;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;

/**
 * Cart actions of a product card. Each quantity change returns the line's new quantity; the
 * index-based methods take a position.
 */
public interface ProductPricing {

    void onProductClicked(Product product);

    int addOneAt(int index);

    int addOne(Sku sku);

    int subtractOneAt(int index);

    int subtractOne(Sku sku);

}
