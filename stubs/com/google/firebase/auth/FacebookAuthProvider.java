// Stand-in for Firebase Auth (sign-in service, not served): turns a Facebook access token into a
// credential.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
