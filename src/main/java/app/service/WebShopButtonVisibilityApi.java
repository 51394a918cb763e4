/*
 * Declares the GET that reads a static JSON file with the web-shop button visibility settings.
 */
package app.service;

import com.dalnetia.vtex.models.WebShopButtonVisibility;

import retrofit2.Call;
import retrofit2.http.GET;

public interface WebShopButtonVisibilityApi {

    @GET("files/mobile_marketplace_button.json")
    Call<WebShopButtonVisibility> fetchButtonVisibility();
}
