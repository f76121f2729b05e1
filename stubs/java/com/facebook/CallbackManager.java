// Stand-in for the Facebook SDK's CallbackManager: the activity hands it every result, and the
// login result (LoginManager.REQUEST_CODE) goes on to LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LoginManager.REQUEST_CODE) {
                        return false;
                    }
                    LoginManager.getInstance().onActivityResult(resultCode, data);
                    return true;
                }
            };
        }
    }
}
