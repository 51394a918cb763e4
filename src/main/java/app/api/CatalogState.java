/*
 * Eagerly created singleton that holds the current top-level and sub-category lists, a selected
 * product and a boolean flag for callers to share.
 */
package app.api;

import com.dalnetia.vtex.models.Category;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Store;

import java.util.ArrayList;
import java.util.List;

public class CatalogState {

    private static final CatalogState INSTANCE = new CatalogState();
    private ArrayList<Category> categories;
    private ArrayList<Category> subCategories;
    private Product product;

    private boolean flag = false;

    public static CatalogState getInstance() {
        return INSTANCE;
    }

    public List<Category> getCategories(boolean sub) {
        return getCategoriesOrFiltered(sub, true);
    }

    /**
     * The sub argument picks the list; filtered passes it through Store's visibility filter and
     * sort, otherwise the stored list itself is returned, which is null before setCategories has
     * run.
     */
    public List<Category> getCategoriesOrFiltered(boolean sub, boolean filtered) {
        List<Category> cs = sub ? this.subCategories : this.categories;
        return filtered ? Store.filterAndSortVisibleCategories(cs) : cs;
    }

    public Product getProduct() {
        return product;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Returns this so category and product setters can be chained.
     */
    public CatalogState setCategories(ArrayList<Category> categories, boolean sub) {
        if (sub) {
            this.subCategories = categories;
        } else {
            this.categories = categories;
        }
        return this;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public CatalogState setProduct(Product product) {
        this.product = product;
        return this;
    }


}
