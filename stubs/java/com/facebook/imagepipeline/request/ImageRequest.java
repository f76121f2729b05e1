// Stand-in for Fresco's ImageRequest: the picture's uri and its postprocessor.
package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Fresco's request also carries resize, priority and cache options; this one holds only these two.
 */
public class ImageRequest {

    private final Uri sourceUri;
    private final BasePostprocessor postprocessor;

    ImageRequest(Uri sourceUri, BasePostprocessor postprocessor) {
        this.sourceUri = sourceUri;
        this.postprocessor = postprocessor;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public BasePostprocessor getPostprocessor() {
        return postprocessor;
    }
}
