package com.pelrilix.utils.network;

/**
 * The body of an answered ServiceRequest.
 */
public class Response {

    private final byte[] responseData;

    Response(byte[] responseData) {
        this.responseData = responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }
}
