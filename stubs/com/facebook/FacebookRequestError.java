// Stand-in for the Facebook SDK's Graph API (Facebook's servers can't be had here): the error of a
// Graph request, e.g. for a token the stand-in never issued.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
