/*
 * Declares the two session requests: a POST that creates a session from a body, and a PUT that
 * sends a cookie header with a string body and returns a cluster session.
 */
package app.service;

import com.dalnetia.vtex.models.ClusterVtexSession;
import com.dalnetia.vtex.models.VtexSession;
import com.dalnetia.vtex.service.params.VtexSessionBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface VtexSessionApi {

    @POST("api/sessions")
    Call<VtexSession> createSession(@Body VtexSessionBody body);

    @PUT("api/sessions")
    Call<ClusterVtexSession> fetchClusterSession(
            @Header("Cookie") String cookie,
            @Body String body
    );

}
