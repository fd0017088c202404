// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// an access token issued by the stand-in login screen (FacebookActivity).
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
