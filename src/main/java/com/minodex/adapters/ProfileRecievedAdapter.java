/*
 * Shows a list of Whichit posts. Each row holds a hashtag-linked caption, the creator's handle and
 * picture, time since publishing, vote, comment and icon counts, an optional location and four
 * thumbnail slots. getView inflates or recycles a row, caches its views in a ViewHolder, tags the
 * row with its Whichit under TAG_WHICHIT_ROW and lets fillData bind the values. When a listener is
 * given, each newly inflated row gets that same listener, which can tell rows apart through that
 * tag.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.LinkHelper;
import com.minodex.Utils.UrlToView;

import java.util.ArrayList;

public class ProfileRecievedAdapter extends ArrayAdapter<Whichit> {
	/**
	 * Held as an Activity for getLayoutInflater, and also used for resources and UrlToView.
	 */
	Activity context;
	int layoutResourceId;
	private ArrayList<Whichit> whichits_array;
	private ApplicationHolder application;
	/**
	 * Thumbnail height in pixels; it is computed when a row is inflated and applied to every row
	 * bound afterwards.
	 */
	private int image_size;
	private View.OnClickListener listener;

	public ProfileRecievedAdapter(Activity context, int layoutResourceId,
			ArrayList<Whichit> whichits_array, View.OnClickListener listener) {
		super(context, layoutResourceId, whichits_array);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.whichits_array = whichits_array;
		application = (ApplicationHolder) context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// First let's verify the convertView is not null
		if (convertView == null) {
			// This a new view we inflate the new layout
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, null);

			// A quarter of the list width less 13 dp, so four thumbnails fit across; for example,
			// width 1080 px at density 3 gives (1080 - 39) / 4 = 260.
			image_size = ((int) ((parent.getWidth() - 13
					* context.getResources().getDisplayMetrics().density) / 4));
			if (listener != null)
				convertView.setOnClickListener(listener);
			// Now we can fill the layout with the right values
			ViewHolder holder = new ViewHolder();

			holder.tv_proile_row_question = (TextView) convertView
					.findViewById(R.id.tv_proile_row_question);
			holder.tv_proile_row_time = (TextView) convertView
					.findViewById(R.id.tv_proile_row_time);

			holder.tv_profile_row_votes = (TextView) convertView
					.findViewById(R.id.tv_profile_row_votes);
			holder.tv_profile_row_comments = (TextView) convertView
					.findViewById(R.id.tv_profile_row_comments);
			holder.tv_profile_row_icons = (TextView) convertView
					.findViewById(R.id.tv_profile_row_icons);
			holder.iv_recieved_user_image = (ImageView) convertView
					.findViewById(R.id.iv_recieved_user_image);
			holder.tv_recieved_user_name = (TextView) convertView
					.findViewById(R.id.tv_recieved_user_name);
			holder.tv_proile_row_location = (TextView) convertView
					.findViewById(R.id.tv_proile_row_location);
			holder.iv_profile_row_images[0] = (ImageView) convertView
					.findViewById(R.id.iv_profile_row_image1);
			holder.iv_profile_row_images[1] = (ImageView) convertView
					.findViewById(R.id.iv_profile_row_image2);
			holder.iv_profile_row_images[2] = (ImageView) convertView
					.findViewById(R.id.iv_profile_row_image3);
			holder.iv_profile_row_images[3] = (ImageView) convertView
					.findViewById(R.id.iv_profile_row_image4);
			holder.position = position;
			convertView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// Set on every bind, not only at inflation, so a recycled row always carries the post it
		// now shows.
		convertView.setTag(R.id.TAG_WHICHIT_ROW, whichits_array.get(position));
		// A failure while binding is swallowed, and the row is returned as far as it was filled.
		try {
			fillData(position, holder);
		} catch (Exception e) {
		}

		return convertView;
	}

	private void fillData(int position, ViewHolder holder) {

		// Collects each frame's small picture URL in frame order.
		String[] images_url = new String[whichits_array.get(position).Frames.length];
		int i = 0;

		while (i < whichits_array.get(position).Frames.length) {
			images_url[i] = whichits_array.get(position).Frames[i].SmallPictureUrl;
			i++;
		}
		holder.tv_proile_row_question
				.setText(whichits_array.get(position).Caption);
		LinkHelper.Hashtagfy(holder.tv_proile_row_question);
		holder.tv_profile_row_comments
				.setText("" + whichits_array.get(position).TotalComments);
		holder.tv_profile_row_icons
				.setText("" + whichits_array.get(position).TotalIcons);
		holder.tv_profile_row_votes
				.setText("" + whichits_array.get(position).TotalVoters);
		DateTimeParse time = new DateTimeParse();
		// PublishDate is turned into a string for DateTimeParse to render as elapsed-time text.
		holder.tv_proile_row_time.setText(time.getTimePassedStr(""
				+ whichits_array.get(position).PublishDate, ""));

		holder.tv_recieved_user_name.setText("@"
				+ whichits_array.get(position).Creator.UserName);

		// Text and icon are both reset in the null case, because a recycled row may still show
		// another post's location.
		if (whichits_array.get(position).LocationName != null) {
			holder.tv_proile_row_location.setText(""
					+ whichits_array.get(position).LocationName);
			Drawable location_explore = context.getResources().getDrawable(
					R.drawable.location_explore);
			holder.tv_proile_row_location.setCompoundDrawablesWithIntrinsicBounds(location_explore, null,
							null, null);

		} else {
			holder.tv_proile_row_location.setText("");
			holder.tv_proile_row_location.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
							null);
		}
		// All four slots are cleared and sized, even those without a frame, so a recycled row
		// loses thumbnails left from a post with more frames.
		for (i = 0; i < 4; i++) {
			holder.iv_profile_row_images[i].setImageBitmap(null);
			// row width / number of columns
			holder.iv_profile_row_images[i].getLayoutParams().height = image_size;
		}
		// Each frame's slot shows a placeholder until the shared Picasso instance loads the URL
		// into it.
		for (i = 0; i < images_url.length; i++) {
			if (holder.iv_profile_row_images[i] != null) {
				holder.iv_profile_row_images[i]
						.setImageResource(R.drawable.placeholder_send_recieved);
				application.picasso.load(images_url[i]).into(
						holder.iv_profile_row_images[i]);
			}
		}
		// Loads the creator's small profile picture into the row's user image.
		UrlToView url_to_view = new UrlToView(context);
		url_to_view.setImageOnImageView(
				whichits_array.get(position).Creator.SmallProfilePictureUrl,
				holder.iv_recieved_user_image, true);
	}

	public class ViewHolder {
		public TextView tv_proile_row_question, tv_proile_row_time,
				tv_profile_row_votes, tv_profile_row_comments,
				tv_profile_row_icons, tv_recieved_user_name,
				tv_proile_row_location;
		public ImageView iv_recieved_user_image;
		/**
		 * Index order matches iv_profile_row_image1 to image4 and the frame order used in
		 * fillData.
		 */
		public ImageView[] iv_profile_row_images = new ImageView[4];
		public int position;
	}
}
