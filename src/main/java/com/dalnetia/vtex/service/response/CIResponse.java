package com.dalnetia.vtex.service.response;

/**
 * A store card found for a client's identity document.
 */
public class CIResponse {
    private String clientNumber;

    public String getClientNumber() {
        return clientNumber;
    }
}
