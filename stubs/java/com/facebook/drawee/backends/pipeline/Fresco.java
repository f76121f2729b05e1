// Stand-in for Fresco's entry point. Fresco's pipeline needs native libraries the JVM can't load;
// this stand-in hands loading to Picasso, so there is nothing to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
