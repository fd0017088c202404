package com.pelrilix.utils.network;

import com.pelrilix.sdk.controller.OmgBaseController;

/**
 * One request for HttpClientConnection: its URL, method (0 is GET, anything else POST) and the
 * controller that receives the answer.
 */
public class ServiceRequest {

    private byte priority;
    private byte httpMethod;
    private String url;
    private OmgBaseController responseController;

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(byte httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public OmgBaseController getResponseController() {
        return responseController;
    }

    public void setResponseController(OmgBaseController responseController) {
        this.responseController = responseController;
    }
}
