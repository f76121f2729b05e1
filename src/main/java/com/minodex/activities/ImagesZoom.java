/*
 * Reads the serialized frame list and the start index from the intent extras and feeds them to a
 * ViewPager. An inline adapter builds one ImageView per page and loads each page's image at large
 * size with the application's shared Picasso instance.
 */
package com.minodex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Utils.ApplicationHolder;

import java.util.ArrayList;

/**
 * Full-screen gallery of a whichit's frames ("FRAMES"), opened on the tapped one
 * ("SELECTED_INDEX"); swiping pages through the others.
 */
public class ImagesZoom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_zoom);

        Bundle extras = getIntent().getExtras();
        final ArrayList<Frame> frames = (ArrayList<Frame>) extras.getSerializable("FRAMES");
        final Picasso picasso = ((ApplicationHolder) getApplicationContext()).picasso;

        ViewPager pager = (ViewPager) findViewById(R.id.vp_images_zoom);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return frames.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, so this identity check matches a
                // page to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImagesZoom.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Picasso fills the view asynchronously, so the view is added to the container
                // before its image arrives.
                picasso.load(frames.get(position).GetImageUrl(Constant.ImageSize.large)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager keeps only nearby pages, so returning to a dropped page builds and
                // loads a new ImageView.
                container.removeView((View) object);
            }
        });
        // The index is set after the adapter, so the pager opens straight on the tapped frame; a
        // missing index reads as 0, the first frame.
        pager.setCurrentItem(extras.getInt("SELECTED_INDEX"));
    }
}
