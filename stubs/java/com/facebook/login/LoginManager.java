// Stand-in for the Facebook SDK's LoginManager: login starts FacebookActivity for result; an OK
// result (handed on by CallbackManager) makes the stand-in account's token current. logOut
// clears it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.StandInAccount;

import java.util.Collection;

public class LoginManager {

    /** The SDK's login request code (0xface). */
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String id = StandInAccount.profile().optString("id");
            AccessToken.setCurrentAccessToken(new AccessToken("stand-in-token-" + id, id));
        }
    }
}
