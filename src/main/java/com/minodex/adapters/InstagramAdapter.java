/*
 * Feeds a GridViewCompat with square post thumbnails, loaded through the app's shared Picasso
 * instance, and gives checked cells a selected background. Every image view it creates is
 * remembered, so cancelAllImageRequests can stop the pending loads for all of them.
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
import com.minodex.instagram.objects.PostData;
import com.minodex.views.SquareImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class InstagramAdapter extends BaseAdapter {

	private Context context;
	private int image_size;
	private final ArrayList<PostData> images;

	private Picasso picasso;

	public class ViewHolder {

		public int position;
		public ImageView grid_item_image;
	}

	public InstagramAdapter(Context context, ArrayList<PostData> images) {
		this.context = context;
		this.images = images;
		picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
	}

	/**
	 * Holds every SquareImageView made by getView. Entries are never removed, so the set grows to
	 * the number of distinct cells created.
	 */
	private HashSet<SquareImageView> views = new HashSet<SquareImageView>();

	public void cancelAllImageRequests() {
		for (SquareImageView image : views)
			picasso.cancelRequest(image);
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Width of SquareImageView will be width of Grid/3
		// First let's verify the convertView is not null
		SquareImageView imageView;

		if (convertView == null) {

			// Three columns after subtracting 20 dp: at a width of 1080 px and density 3, (1080 -
			// 60) / 3 = 340 px. The value is recomputed only when a new view is made, and the last
			// value is used for every load.
			image_size = (int) ((parent.getWidth() - (10 * 2)
					* context.getResources().getDisplayMetrics().density) / 3);
			imageView = new SquareImageView(context);

			views.add(imageView);

			imageView.setLayoutParams(new AbsListView.LayoutParams(
					image_size, image_size));

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(8, 8, 8, 8);
		} else {
			imageView = (SquareImageView) convertView;
		}
		// The parent must be a GridViewCompat or the cast throws; its checked positions choose the
		// background below.
		GridViewCompat gvc = ((GridViewCompat) parent);
		SparseBooleanArray checkedArray = gvc.getCheckedItemPositions();

		// resize plus centerCrop makes Picasso decode each thumbnail at cell size.
		picasso.load(images.get(position).images.thumbnail.url)
				.resize(image_size, image_size).centerCrop().into(imageView);
		if (checkedArray != null && checkedArray.get(position))
			imageView.setBackgroundResource(R.drawable.icons_image_selected_give);
		else
			imageView
					.setBackgroundResource(R.drawable.icons_image_non_selected_give);
		return imageView;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

}
