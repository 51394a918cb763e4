/*
 * Adds the shop client name and a JSON content type to each request, without any user login data.
 */
package app.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ClientHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request()
                .newBuilder()
                .addHeader("Janis-Client", "sampleshop")
                .addHeader("content-type", "application/json")
                .build()
        );
    }
}
