// Stand-in for the Messenger SDK's MessengerUtils, speaking to the Messenger host app
// ("com.facebook.orca") through intents:
// - Messenger opens the app with category ORCA_THREAD_CATEGORY_20150314 and the string extras
//   EXTRA_THREAD_TOKEN_KEY, EXTRA_METADATA, EXTRA_PARTICIPANTS (comma separated) and the boolean
//   extras EXTRA_IS_REPLY / EXTRA_IS_COMPOSE.
// - shareToMessenger sends ACTION_SEND to Messenger: EXTRA_STREAM = uri, type = mime type,
//   EXTRA_METADATA, EXTRA_PROTOCOL_VERSION.
// - finishShareToMessenger answers the opening intent: RESULT_OK, data and type = uri and mime
//   type, EXTRA_METADATA, EXTRA_THREAD_TOKEN_KEY, EXTRA_PROTOCOL_VERSION.
package com.facebook.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MessengerUtils {

    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final String ORCA_THREAD_CATEGORY_20150314 = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    public static final int PROTOCOL_VERSION_20150314 = 20150314;
    public static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    public static final String EXTRA_THREAD_TOKEN_KEY = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_PARTICIPANTS = "com.facebook.orca.extra.PARTICIPANTS";
    public static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
    public static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";

    /** The thread params of an intent from Messenger, or null when the intent is not from Messenger. */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null || !categories.contains(ORCA_THREAD_CATEGORY_20150314)) {
            return null;
        }
        MessengerThreadParams.Origin origin = MessengerThreadParams.Origin.UNKNOWN;
        if (intent.getBooleanExtra(EXTRA_IS_REPLY, false)) {
            origin = MessengerThreadParams.Origin.REPLY_FLOW;
        } else if (intent.getBooleanExtra(EXTRA_IS_COMPOSE, false)) {
            origin = MessengerThreadParams.Origin.COMPOSE_FLOW;
        }
        List<String> participants = new ArrayList<>();
        String participantsExtra = intent.getStringExtra(EXTRA_PARTICIPANTS);
        if (participantsExtra != null) {
            for (String participant : participantsExtra.split(",")) {
                if (!participant.trim().isEmpty()) {
                    participants.add(participant.trim());
                }
            }
        }
        return new MessengerThreadParams(origin, intent.getStringExtra(EXTRA_THREAD_TOKEN_KEY),
                intent.getStringExtra(EXTRA_METADATA), participants);
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(PACKAGE_NAME);
        share.setType(params.mimeType);
        share.putExtra(Intent.EXTRA_STREAM, params.uri);
        share.putExtra(EXTRA_METADATA, params.metaData);
        share.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION_20150314);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(share, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("MessengerUtils", "Messenger is not installed", e);
        }
    }

    /** Answers Messenger with the content and finishes; an activity Messenger did not open is cancelled. */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent opening = activity.getIntent();
        Set<String> categories = opening == null ? null : opening.getCategories();
        if (categories == null || !categories.contains(ORCA_THREAD_CATEGORY_20150314)) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        Intent result = new Intent();
        result.setDataAndType(params.uri, params.mimeType);
        result.putExtra(EXTRA_METADATA, params.metaData);
        result.putExtra(EXTRA_THREAD_TOKEN_KEY, opening.getStringExtra(EXTRA_THREAD_TOKEN_KEY));
        result.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION_20150314);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
