/*
 * Retrofit interface whose single call fetches promotions.json as a list of Promotion objects.
 */
package app.service;

import com.dalnetia.vtex.models.Promotion;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PromotionApi {
    @GET("promotions.json")
    Call<List<Promotion>> getPromotions();
}
