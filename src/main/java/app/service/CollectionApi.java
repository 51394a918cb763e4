/*
 * Retrofit interface that fetches collection lists with a GET on a full URL supplied per call.
 */
package app.service;

import com.dalnetia.vtex.models.CollectionQuery;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface CollectionApi {
    @GET
    Call<List<CollectionQuery>> getCollectionsByQuery(@Url String query);

    @GET
    Call<List<CollectionQuery>> getCollectionsByPath(@Url String url);
}
