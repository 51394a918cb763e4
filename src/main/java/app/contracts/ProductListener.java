/*
 * Product list callbacks for loading, loaded and empty states, plus selecting one Product.
 */
package app.contracts;

import com.dalnetia.vtex.models.Product;

public interface ProductListener {
    void onProductsLoading();
    void onProductsLoaded();
    void onProductsEmpty();
    void onProductSelected(Product product);
}
