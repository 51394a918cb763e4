/*
 * Adds the shop client name, a JSON content type, a versioned accept type and the current user's
 * login type and token to each outgoing request, reading the user through the stored context on
 * every call so later logins are picked up.
 */
package app.service;

import android.content.Context;

import com.dalnetia.vtex.models.User;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthHeaderInterceptor implements Interceptor {
    private Context context;

    public AuthHeaderInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // addHeader appends rather than replaces in OkHttp, so a header already set on the
        // original request is sent twice.
        return chain.proceed(chain.request()
                .newBuilder()
                .addHeader("Janis-Client", "sampleshop")
                .addHeader("content-type", "application/json")
                .addHeader("accept", "application/vnd.vtex.ds.v10+json")
                .addHeader("X-Auth", User.getInstance(context).getLoginType())
                .addHeader("X-Token", User.getInstance(context).getToken())
                .build()
        );
    }
}
