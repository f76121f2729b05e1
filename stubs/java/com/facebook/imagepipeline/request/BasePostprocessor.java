// Stand-in for Fresco's BasePostprocessor: process gets a mutable copy of the loaded bitmap
// before it is shown (see PipelineDraweeController).
package com.facebook.imagepipeline.request;

import android.graphics.Bitmap;

public abstract class BasePostprocessor {

    public void process(Bitmap bitmap) {
    }
}
