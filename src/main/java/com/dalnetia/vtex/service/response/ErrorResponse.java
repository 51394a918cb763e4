/*
 * Holds the status, error label, message and code given to its constructor; only the error label
 * and the message can be read back.
 */
package com.dalnetia.vtex.service.response;

/**
 * Error body of the shopping-list API.
 */
public class ErrorResponse {
    private int status;
    private String error;
    private String message;
    private String code;

    public ErrorResponse(int status, String error, String message, String code) {
        this.status = status;
        this.error = error;
        this.message = message;
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
