// Stand-in for Firebase Auth (sign-in service, not served): a credential made from a Facebook
// access token, handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
