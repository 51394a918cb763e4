/*
 * Declares a GET for cart type records under a client path segment, requesting only the listed
 * fields.
 */
package app.service;

import com.dalnetia.vtex.models.CartType;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CartTypeApi {

    @GET("{janisClient}/dataentities/IC/search?_fields=cartType,cartName,conditions,paymentsToHide")
    Call<List<CartType>> fetchCartTypes(@Path("janisClient") String janisClientId);
}
