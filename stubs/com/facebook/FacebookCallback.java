// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// how a login's outcome reaches the app.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
