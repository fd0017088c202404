// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// logOut ends the Facebook session, so its token stops working.
package com.facebook.login;

import com.facebook.FacebookActivity;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        FacebookActivity.endSession();
    }
}
