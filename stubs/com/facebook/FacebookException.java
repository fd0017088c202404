// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// the error handed to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
