// Stand-in for Fresco's PipelineDraweeController: loads the request's uri with Picasso, hands a
// mutable copy of the bitmap to the postprocessor, then shows it. Detaching cancels the load.
package com.facebook.drawee.backends.pipeline;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PipelineDraweeController implements DraweeController {

    private final ImageRequest imageRequest;
    private ImageView view;
    // Picasso keeps targets weakly, so the controller holds it while loading.
    private Target target;

    PipelineDraweeController(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    @Override
    public void onAttach(final ImageView view) {
        this.view = view;
        // The view stays blank while loading, where Fresco would show the hierarchy's placeholder
        // image.
        view.setImageDrawable(null);
        if (imageRequest == null) {
            return;
        }
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BasePostprocessor postprocessor = imageRequest.getPostprocessor();
                if (postprocessor != null) {
                    bitmap = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
                    postprocessor.process(bitmap);
                }
                view.setImageBitmap(bitmap);
            }

            // A failed load leaves the view blank, where Fresco would show a failure image if one
            // is set.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.with(view.getContext()).load(imageRequest.getSourceUri()).into(target);
    }

    @Override
    public void onDetach() {
        if (target != null) {
            Picasso.with(view.getContext()).cancelRequest(target);
            target = null;
        }
    }
}
