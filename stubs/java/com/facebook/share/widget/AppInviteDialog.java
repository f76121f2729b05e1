// Stand-in for the Facebook SDK's AppInviteDialog: the invite is shown by the Facebook app
// ("com.facebook.katana"), handed to it through the activity as an intent carrying the app link
// (EXTRA_APP_LINK_URL) and the preview picture (EXTRA_PREVIEW_IMAGE_URL); nothing happens when it
// is not installed.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final String FACEBOOK_APP = "com.facebook.katana";
    public static final String ACTION_APP_INVITE = "com.facebook.platform.action.request.APPINVITES_DIALOG";
    public static final String EXTRA_APP_LINK_URL = "app_link_url";
    public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent invite = new Intent(ACTION_APP_INVITE);
        invite.setPackage(FACEBOOK_APP);
        invite.putExtra(EXTRA_APP_LINK_URL, content.getApplinkUrl());
        invite.putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
        try {
            activity.startActivity(invite);
        } catch (ActivityNotFoundException e) {
            Log.w("AppInviteDialog", "Facebook is not installed", e);
        }
    }
}
