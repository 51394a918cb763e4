package app.service;

import com.dalnetia.vtex.models.CustomCategory;

import java.util.List;

public interface CustomCategoryApi {
    @n7.f_2
    l7.b_2<List<CustomCategory>> getCategoriesByQuery(@n7.y_2 String query);

    /**
     * The leading slash makes the path start at the host root, ignoring any path in the base
     * address.
     */
    @n7.f_2("/files/Promo_Categories.json")
    l7.b_2<List<CustomCategory>> getPromoCategories();
}
