// Stand-in for Firebase Auth (sign-in service, not served; its servers can't be had here). A
// Facebook credential is checked the way the service does it, by asking the Facebook stand-in's
// Graph API who the token belongs to: a token it issued signs in, any other fails. The uid is the
// Facebook id, so it stays the same for the same account. State lives as long as the Application
// it was made for: every new app (and every test) starts signed out.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Application app;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) {
            instance = new FirebaseAuth(current);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // the listener hears the current state once, on the main thread, after this returns
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        GraphRequest request = GraphRequest.newMeRequest(new AccessToken(credential.token),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        if (response.getError() != null) {
                            source.setException(new IllegalStateException(
                                    "The supplied auth credential is malformed or has expired: " + response.getError()));
                            return;
                        }
                        currentUser = new FirebaseUser(user.optString("id"), user.optString("email", null));
                        source.setResult(new AuthResult() {
                        });
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email");
        request.setParameters(parameters);
        request.executeAsync();
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
