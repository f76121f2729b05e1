/*
 * Shows the small pictures of up to four frames of a whichit in slots inflated from a layout,
 * loading each through the application's shared Picasso instance. init must run first, since it
 * builds the list of four image slots and fetches the loader. setWhichit stores the whichit and
 * refreshes the slots. Each refresh clears every slot, loads one picture per frame into the
 * leading slots and blanks the rest in white.
 */
package com.minodex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Utils.ApplicationHolder;

import java.util.ArrayList;

public class RelatedWhichitView extends RelativeLayout {

    private Picasso picasso;
    Whichit whichit;
    ArrayList<ImageView> images;
    /**
     * Number of pictures loaded successfully for the current whichit; reset by each refresh.
     */
    private int countImage;

    public RelatedWhichitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RelatedWhichitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public RelatedWhichitView(Context context) {
        super(context);
        init(null, 0);
    }



    public void setWhichit(Whichit newWhichit) {
        whichit = newWhichit;
        refresh();
    }

    /**
     * A whichit with two frames fills slots 0 and 1 and whitens slots 2 and 3; frames beyond the
     * fourth are not shown.
     */
    private void refresh(){
        countImage = 0;
        for(int i = 0; i < images.size();i++){
            images.get(i).setImageBitmap(null);
        }

        for(int i = 0; i < images.size();i++){
            final ImageView frame = images.get(i);
            final int finalI = i;

            if(i < whichit.Frames.length) {
                frame.setVisibility(VISIBLE);
                picasso.load(whichit.Frames[i].SmallPictureUrl)
                        .into(frame, new Callback() {
                            @Override
                            public void onSuccess() {
                                countImage++;
                            }

                            @Override
                            public void onError() {
                                // retry once without a callback
                                picasso.load(whichit.Frames[finalI].SmallPictureUrl).into(frame);
                            }
                        });
            }
            else{
                // A load still pending from the previous whichit must not fill this slot.
                picasso.cancelRequest(frame);
                frame.setImageBitmap(null);
                frame.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * A null whichit leaves all four slots empty.
     */
    public RelatedWhichitView(Context context, Whichit whichit) {
        super(context);
        init(null, 0);
        if(whichit != null) setWhichit(whichit);
    }

    private void init(AttributeSet attrs, int defStyle) {
        images = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, so the match-parent params passed to addView below give its
        // size.
        View view = inflater.inflate(R.layout.related_whichit_layout,
                null);
        images.add((ImageView)view.findViewById(R.id.iv_frame_1));
        images.add((ImageView)view.findViewById(R.id.iv_frame_2));
        images.add((ImageView)view.findViewById(R.id.iv_frame_3));
        images.add((ImageView)view.findViewById(R.id.iv_frame_4));
        // The application context must be an ApplicationHolder, or this cast throws
        // ClassCastException.
        ApplicationHolder holder = (ApplicationHolder) getContext().getApplicationContext();
        picasso = holder.picasso;

        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(view, params);
    }

}
