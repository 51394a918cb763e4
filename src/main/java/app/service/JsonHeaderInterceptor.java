/*
 * Adds a JSON content type header to each request that passes through the OkHttp chain.
 */
package app.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class JsonHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request()
                .newBuilder()
                .addHeader("content-type", "application/json")
                .build()
        );
    }
}
