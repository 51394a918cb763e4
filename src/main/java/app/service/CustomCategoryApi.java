/*
 * Retrofit interface that fetches custom category trees, either from a full URL given per call or
 * from a fixed promo categories file.
 */
package app.service;

import com.dalnetia.vtex.models.CustomCategory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface CustomCategoryApi {
    @GET
    Call<List<CustomCategory>> getCategoriesByQuery(@Url String query);

    @GET("/files/Promo_Categories.json")
    Call<List<CustomCategory>> getPromoCategories();
}
