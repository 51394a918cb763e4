package app.service;

import w6.f0_2;

/**
 * Sets the same client name and JSON content type on each request it intercepts.
 */
public class ClientHeaderInterceptor implements w6.y_2 {
    @Override
    public f0_2 a(w6.y_2.a_2 chain) {
        return chain.a(chain.b()
                .h()
                .a("Janis-Client", "sampleshop")
                .a("content-type", "application/json")
                .b()
        );
    }
}
