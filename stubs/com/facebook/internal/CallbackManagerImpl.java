// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// what CallbackManager.Factory.create() makes. A LoginButton registers its callback here; the
// activity's onActivityResult hands the login screen's result back to it.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class CallbackManagerImpl implements CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookActivity.REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN))));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }
}
