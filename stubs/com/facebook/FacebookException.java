// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// the error type of FacebookCallback.onError (the stand-in login screen never fails).
package com.facebook;

public class FacebookException extends RuntimeException {
}
