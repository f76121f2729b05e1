// Stand-in for Fresco's SimpleDraweeView: an ImageView that shows what its controller loads
// (see PipelineDraweeController) and, with an aspect ratio set, keeps width / height = ratio.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class SimpleDraweeView extends ImageView {

    private DraweeController controller;
    private float aspectRatio;

    /**
     * Unlike Fresco's view, no Fresco XML attributes (viewAspectRatio, placeholderImage) are read;
     * attrs go only to ImageView.
     */
    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraweeController getController() {
        return controller;
    }

    /**
     * Fresco attaches a controller only while the view is in a window and detaches it on leaving;
     * here attach is immediate and only a replacement detaches.
     */
    public void setController(DraweeController newController) {
        if (controller != null) {
            controller.onDetach();
        }
        controller = newController;
        if (controller != null) {
            controller.onAttach(this);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                .setOldController(controller)
                .build());
    }

    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio != this.aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As Fresco: a wrap_content or 0 height follows the width, else such a width the height.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (aspectRatio > 0 && params != null) {
            int widthPadding = getPaddingLeft() + getPaddingRight();
            int heightPadding = getPaddingTop() + getPaddingBottom();
            if (params.height == 0 || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int height = (int) ((MeasureSpec.getSize(widthMeasureSpec) - widthPadding) / aspectRatio + heightPadding);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY);
            } else if (params.width == 0 || params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int width = (int) ((MeasureSpec.getSize(heightMeasureSpec) - heightPadding) * aspectRatio + widthPadding);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(width, widthMeasureSpec), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
