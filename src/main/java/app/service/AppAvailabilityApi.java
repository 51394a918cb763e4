/*
 * Declares the GET that reads a static JSON file listing app availability statuses.
 */
package app.service;

import com.dalnetia.vtex.models.AppAvailabilityStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AppAvailabilityApi {

    @GET("files/mobile_app_blocker.json")
    Call<List<AppAvailabilityStatus>> fetchAppAvailability();
}
