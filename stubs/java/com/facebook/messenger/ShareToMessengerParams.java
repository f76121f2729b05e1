// Stand-in for the Messenger SDK's ShareToMessengerParams: the content shared to Messenger.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {

    public final Uri uri;
    public final String mimeType;
    public final String metaData;

    /**
     * Unlike the Messenger SDK, which also rejects unsupported uri schemes and mime types, only
     * nulls are checked here.
     */
    ShareToMessengerParams(ShareToMessengerParamsBuilder builder) {
        if (builder.uri == null) {
            throw new NullPointerException("Must provide non-null uri");
        }
        if (builder.mimeType == null) {
            throw new NullPointerException("Must provide mimeType");
        }
        uri = builder.uri;
        mimeType = builder.mimeType;
        metaData = builder.metaData;
    }

    public static ShareToMessengerParamsBuilder newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParamsBuilder(uri, mimeType);
    }
}
