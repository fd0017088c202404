// Stand-in for the Facebook SDK's login (sign-in service; Facebook's servers can't be had here):
// the activity forwards onActivityResult here, and the callback a LoginButton registered gets the
// login's outcome.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
