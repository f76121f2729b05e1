/*
 * Loads images from URLs into views. setImageOnImageView uses the Picasso instance held by the
 * application object with a CircleTransform, and the static FrescoUrlToView methods build a Fresco
 * request and controller for a SimpleDraweeView.
 */
package com.minodex.Utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.minodex.R;

public class UrlToView {

    Context context ;
    private ApplicationHolder application;


    public UrlToView (Context context){
        this.context = context;
        // The application context must be an ApplicationHolder, otherwise this cast throws.
        application = (ApplicationHolder)context.getApplicationContext();
    }


    /**
     * A null or empty url leaves the view untouched. With useDefaultBorder, the transform gets a
     * color resource and a width of 2, and load errors are only printed.
     */
    public void setImageOnImageView(String url, ImageView view, boolean useDefaultBorder) {

        if (url != null && !url.isEmpty()) {
            try {
                CircleTransform ct ;
                if(useDefaultBorder)
                    ct = new CircleTransform(context.getResources().getColor(R.color.new_font_whichit),2);
                else
                    ct = new CircleTransform();
                application.picasso.load(url).transform(ct).into(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void FrescoUrlToView(String url,SimpleDraweeView view ,boolean progressiveLoad , float ratio ) {
        FrescoUrlToView(url ,view, progressiveLoad ,ratio ,null);
    }


    /**
     * Passing the view's old controller lets Fresco reuse it. The aspect ratio is width divided by
     * height, so 2.0 asks for a view twice as wide as it is tall.
     */
    public static void FrescoUrlToView(String url,SimpleDraweeView view ,boolean progressiveLoad , float ratio ,BasePostprocessor postprocessor ) {
        Uri uri = Uri.parse(url);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(progressiveLoad)
                .setPostprocessor(postprocessor)
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
        view.setAspectRatio(ratio);
    }

}
