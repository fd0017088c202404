package com.dortafen.snappetize;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dortafen.snappetize.activities.welcome.NewLandingPageActivity;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Holds the signed-in Firebase user for the screens that read its uid.
 */
public class SnappetizeApp extends Application {

    private static SnappetizeApp instance;

    private FirebaseUser firebaseUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SnappetizeApp getInstance() {
        return instance;
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    public void setFirebaseUser(FirebaseUser firebaseUser) {
        this.firebaseUser = firebaseUser;
    }

    // signs out of Firebase and Facebook, then goes back to the landing screen
    public void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        firebaseUser = null;
        Intent intent = new Intent(context, NewLandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
