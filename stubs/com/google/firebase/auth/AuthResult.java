// Stand-in for Firebase Auth (sign-in service, not served): the result of a successful sign-in
// (the project only checks that the task succeeded).
package com.google.firebase.auth;

public interface AuthResult {
}
