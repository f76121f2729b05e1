// Stand-in for the Facebook SDK's AccessToken: the current token lives in memory and in the app's
// SharedPreferences (so a second start is signed in); each change is handed to every tracking
// AccessTokenTracker on the main thread, old token then new one.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(final AccessToken newToken) {
        final AccessToken oldToken;
        synchronized (AccessToken.class) {
            oldToken = current;
            current = newToken;
        }
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (newToken == null) {
                editor.remove(KEY);
            } else {
                editor.putString(KEY, newToken.toJson());
            }
            editor.apply();
        }
        if (oldToken != newToken) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AccessTokenTracker.notifyAll(oldToken, newToken);
                }
            });
        }
    }

    /** Makes the saved token current, without notifying trackers (as at the SDK's start). */
    static synchronized void loadSaved(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        current = null;
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                current = new AccessToken(json.getString("token"), json.getString("user_id"));
            } catch (JSONException e) {
                // an unreadable saved token counts as signed out
            }
        }
    }

    private String toJson() {
        try {
            return new JSONObject().put("token", token).put("user_id", userId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
