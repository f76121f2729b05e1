// Stand-in for Fresco's ImageRequestBuilder. Progressive rendering is accepted and ignored
// (Picasso shows the whole picture once loaded).
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {

    private final Uri sourceUri;
    private BasePostprocessor postprocessor;

    private ImageRequestBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequestBuilder setProgressiveRenderingEnabled(boolean enabled) {
        return this;
    }

    public ImageRequestBuilder setPostprocessor(BasePostprocessor postprocessor) {
        this.postprocessor = postprocessor;
        return this;
    }

    public ImageRequest build() {
        return new ImageRequest(sourceUri, postprocessor);
    }
}
