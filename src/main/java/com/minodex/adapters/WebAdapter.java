/*
 * Supplies square thumbnails of image search results to a GridViewCompat, marking each cell with a
 * selected or unselected background according to the grid's checked positions. Every image view it
 * creates is remembered in a set, so that cancelAllImageRequests can stop their pending Picasso
 * loads. The cell size is computed when a cell is first created and reused for the resize of every
 * later load.
 */
package com.minodex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.wellenex.android.lib.support.v4.widget.GridViewCompat;
import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.WhichitAzureSearchImageResult;
import com.minodex.views.SquareImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class WebAdapter extends BaseAdapter {
    private final ArrayList<WhichitAzureSearchImageResult> images;
    private Context context;
    private Picasso picasso;
    private int image_size;

    public WebAdapter(Context mContext, ArrayList<WhichitAzureSearchImageResult> images) {
        super();

        context = mContext;
        this.images = images;
        picasso = ((ApplicationHolder)context.getApplicationContext()).picasso;
    }

    public class ViewHolder {
        public ImageView grid_item_image;
        public int position;
    }

    /**
     * Every image view created by this adapter, so that pending picasso requests can be cancelled
     * upon an activity lifecycle event, such as onPause.
     */
    private HashSet<SquareImageView> views = new HashSet<>();


    /**
     * Cancels the pending picasso request of every image view created by this adapter.
     */
    public void cancelAllImageRequests() {
        for (SquareImageView imageView : views) {
            picasso.cancelRequest(imageView);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SquareImageView imageView;
        if (convertView == null) {
            // Three cells share the parent width minus 20dp. For example, a width of 1080 px at
            // density 3 gives (1080 − 60) / 3 = 340 px.
            image_size = (int)((parent.getWidth() - (context.getResources().getDisplayMetrics().density*20)) /3f);
            imageView = new SquareImageView(context);
            // Only newly created views are added; reused ones are already in the set.
            views.add(imageView);
            imageView.setLayoutParams(new AbsListView.LayoutParams(image_size, image_size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Padding is in raw pixels, leaving room around the image for the selection
            // background.
            imageView.setPadding(8, 8, 8, 8);
        }
        else
        {
            imageView = (SquareImageView) convertView;
        }


        // The parent must be a GridViewCompat, or the cast fails; its checked positions decide the
        // background.
        GridViewCompat gvc = (GridViewCompat)parent;
        final SparseBooleanArray checkedArray =  gvc.getCheckedItemPositions();
        // Resizing to the cell size and center-cropping makes Picasso decode only what the cell
        // shows.
        picasso.load(images.get(position).inneResult.getThumbnail().getMediaUrl()).resize(image_size, image_size).centerCrop().into(imageView);
        // A null checked array is treated as nothing selected, so every cell gets the unselected
        // background.
        if(checkedArray != null) {if(checkedArray.get(position)) {
            imageView.setBackgroundResource(R.drawable.icons_image_selected_give);
        } else {
            imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
        }}else {
            imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
        }
        return imageView;


      }

    @Override
    public int getCount(){ return this.images.size(); }
    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) { return 0; }




}
