/*
 * Retrofit interface for shopping lists: reading, creating and deleting lists, adding and removing
 * SKUs, finding lists by customer email, and generating a payment URL. Paths carry a version
 * prefix, with version 2 used for SKU operations and payment, and version 1 for whole-list
 * operations.
 */
package app.service;

import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.service.params.QrPaymentUrlBody;
import com.dalnetia.vtex.service.params.ShoppingListParams;
import com.dalnetia.vtex.service.response.BaseResponse;
import com.dalnetia.vtex.service.response.QrPaymentUrlResponse;
import com.dalnetia.vtex.service.response.ShoppingListsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ShoppingListApi {
    @GET("2/list/sku/{id}")
    Call<ShoppingList> getList(@Path("id") Integer id);

    @DELETE("1/list/{id}")
    Call<BaseResponse> deleteList(@Path("id") Integer id);

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "2/list/sku/{id}", hasBody = true)
    Call<BaseResponse> removeSkus(@Path("id") Integer id, @Field("skuIds") List<String> ids);

    @POST("2/list/sku/{id}")
    Call<BaseResponse> addSkus(
            @Path("id") Integer id,
            @Body ShoppingListParams shoppingListParams);

    @GET("1/list")
    Call<ShoppingListsResponse> getListsByEmail(@Query("customerEmail") String email);

    /**
     * A list is created with PUT on the collection path, and the response is the lists response
     * type rather than a single list.
     */
    @PUT("1/list")
    Call<ShoppingListsResponse> createList(@Body ShoppingListParams shoppingListParams);

    /**
     * The provider header is passed per call, so each payment request names its own provider.
     */
    @POST("2/generate/payment")
    Call<QrPaymentUrlResponse> generatePaymentUrl(
            @Body QrPaymentUrlBody qrPaymentUrlBody,
            @Header("Janis-Provider") String janisProvider);
}
