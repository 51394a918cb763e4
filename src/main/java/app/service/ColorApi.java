/*
 * Retrofit interface that fetches the product color list from a JSON file.
 */
package app.service;

import com.dalnetia.vtex.models.Color;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ColorApi {
    @GET("files/product_colors.json")
    Call<List<Color>> getColorsFile();
}
