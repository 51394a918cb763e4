package app.service;

import w6.f0_2;

public class JsonHeaderInterceptor implements w6.y_2 {
    @Override
    public f0_2 a(w6.y_2.a_2 chain) {
        // Only the JSON content type is added, with no client or auth headers.
        return chain.a(chain.b()
                .h()
                .a("content-type", "application/json")
                .b()
        );
    }
}
