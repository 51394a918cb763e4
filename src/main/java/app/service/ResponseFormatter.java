package app.service;

import java.io.IOException;

import retrofit2.Response;

/**
 * Describes a failed HTTP response for the log: code, message and error body.
 */
class ResponseFormatter {

    static String format(Response<?> response) {
        String errorBody;
        try {
            errorBody = response.errorBody() != null ? response.errorBody().string() : "";
        } catch (IOException e) {
            errorBody = "";
        }
        return response.code() + " " + response.message() + " " + errorBody;
    }
}
