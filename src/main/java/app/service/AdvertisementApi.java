/*
 * Declares the single GET request that loads advertisement records as a list, asking for only two
 * fields.
 */
package app.service;

import com.dalnetia.vtex.models.Advertisement;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AdvertisementApi {

    @GET("api/dataentities/AA/search?_fields=advertisements,activate")
    Call<List<Advertisement>> fetchAdvertisements();
}
