// Stand-in for the Facebook SDK's Graph API (Facebook's servers can't be had here): a Graph
// request's answer; getError() is null when it succeeded.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
