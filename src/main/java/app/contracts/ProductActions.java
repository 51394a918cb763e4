/*
 * Product hooks for refreshing the list and adding one Product.
 */
package app.contracts;

import com.dalnetia.vtex.models.Product;

public interface ProductActions {
    void onProductsRefresh();

    void onProductAdded(Product product);
}
