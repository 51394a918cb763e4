package app.service;

import android.content.Context;

import com.dalnetia.vtex.models.User;

import w6.f0_2;

public class AuthHeaderInterceptor implements w6.y_2 {
    private Context context;

    public AuthHeaderInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public f0_2 a(w6.y_2.a_2 chain) {
        // The login type and token are read from User on every request, so a change of login
        // applies to the next request without rebuilding the client.
        return chain.a(chain.b()
                .h()
                .a("Janis-Client", "sampleshop")
                .a("content-type", "application/json")
                .a("accept", "application/vnd.vtex.ds.v10+json")
                .a("X-Auth", User.getInstance(context).getLoginType())
                .a("X-Token", User.getInstance(context).getToken())
                .b()
        );
    }
}
