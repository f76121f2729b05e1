/*
 * Binds a list of Whichit items to recycled rows in an adapter view. Each row shows the caption
 * with clickable links, the comment, icon and voter counts, the time since publishing, up to four
 * frame thumbnails loaded through the application's Picasso instance, and an overlay shown for
 * status 2. getView inflates or reuses a row, caches its child views in a ViewHolder stored as the
 * view's tag, tags the row with its current item and then calls fillData. The thumbnail height is
 * a field shared by all rows and is set whenever a new row is inflated.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.LinkHelper;

import java.util.ArrayList;

public class ProfileSentAdapter extends ArrayAdapter<Whichit> {

    private ArrayList<Whichit> whichits_array;
	Activity context;
	int layoutResourceId;
    private ApplicationHolder application;
    /**
     * Height in pixels for every thumbnail. It is recomputed from the parent width each time a row
     * is inflated, and recycled rows reuse the last value.
     */
    private int image_size;
    /**
     * Optional row click handler; when it is null, rows get no click listener.
     */
    private View.OnClickListener listener;

    public ProfileSentAdapter(Activity context, int layoutResourceId, ArrayList<Whichit> whichits_array , View.OnClickListener listener) {
		super(context, layoutResourceId, whichits_array);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.whichits_array = whichits_array;
        application = (ApplicationHolder)context.getApplicationContext();
        this.listener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, null);

            // Four thumbnails share the parent width minus 13dp of spacing. For example, a width
            // of 1080px at density 3 gives (1080 - 39) / 4 = 260.25, which the cast truncates to
            // 260.
            image_size = (int)((parent.getWidth() - (context.getResources().getDisplayMetrics().density*13)) /4);
            if(listener != null) {
                convertView.setOnClickListener(this.listener);
            }

			holder = new ViewHolder();
			holder.tv_proile_row_question = (TextView) convertView.findViewById(R.id.tv_proile_row_question);
			holder.tv_proile_row_time = (TextView) convertView.findViewById(R.id.tv_proile_row_time);
			holder.tv_profile_row_votes = (TextView) convertView.findViewById(R.id.tv_profile_row_votes);
			holder.tv_profile_row_comments = (TextView) convertView.findViewById(R.id.tv_profile_row_comments);
			holder.tv_profile_row_icons = (TextView) convertView.findViewById(R.id.tv_profile_row_icons);
			holder.rl_block = (RelativeLayout) convertView.findViewById(R.id.rl_block);
            holder.ll_sent_main_layout = (RelativeLayout) convertView.findViewById(R.id.ll_sent_main_layout);
			holder.iv_profile_row_images[0] = (ImageView) convertView.findViewById(R.id.iv_profile_row_image1);
			holder.iv_profile_row_images[1] = (ImageView) convertView.findViewById(R.id.iv_profile_row_image2);
			holder.iv_profile_row_images[2] = (ImageView) convertView.findViewById(R.id.iv_profile_row_image3);
			holder.iv_profile_row_images[3] = (ImageView) convertView.findViewById(R.id.iv_profile_row_image4);
            holder.position = position;
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // This keyed tag is refreshed on every call, not only on inflation, because a recycled
        // view now shows the item at this position.
        convertView.setTag(R.id.TAG_WHICHIT_ROW,whichits_array.get(position));

        // Any exception from binding is caught and dropped, so the row is returned with whatever
        // fillData had set before the exception.
        try
		{
			fillData(position, holder);
		}
		catch(Exception ex){}
		
		return convertView;
	}

	private void fillData(int position, final ViewHolder holder) {
		// Collects the small picture URL of each frame in order, so image slot i of the row shows
		// frame i.
		String[] images_url = new String[whichits_array.get(position).Frames.length];
		for (int i = 0; i < images_url.length; i++) {
			images_url[i] = whichits_array.get(position).Frames[i].SmallPictureUrl;
		}
		holder.tv_proile_row_question.setText(whichits_array.get(position).Caption);
        // Hashtagfy runs on the caption text just set, and LinkMovementMethod lets the clickable
        // spans in that text receive taps.
        LinkHelper.Hashtagfy(holder.tv_proile_row_question);
        holder.tv_proile_row_question.setMovementMethod(LinkMovementMethod.getInstance());
        // Concatenating with an empty string turns each count into text before it is passed to
        // setText.
        holder.tv_profile_row_comments.setText(""+whichits_array.get(position).TotalComments);
        holder.tv_profile_row_icons.setText(""+whichits_array.get(position).TotalIcons);
        holder.tv_profile_row_votes.setText(""+whichits_array.get(position).TotalVoters);
        DateTimeParse time = new DateTimeParse();
        holder.tv_proile_row_time.setText(time.getTimePassedStr(""+whichits_array.get(position).PublishDate,""));

		// All four slots are cleared and resized first. This keeps a recycled row for an item with
		// fewer frames from showing images left over from its earlier item.
		for(int i = 0 ; i < 4 ; i++) {
            holder.iv_profile_row_images[i].setImageBitmap(null);
            holder.iv_profile_row_images[i].getLayoutParams().height = image_size;
        }

		for (int i = 0; i < images_url.length; i++) {
			if(holder.iv_profile_row_images[i] != null) {
                // The placeholder stays visible until Picasso finishes loading the URL into the
                // same view.
                holder.iv_profile_row_images[i].setImageResource(R.drawable.placeholder_send_recieved);
				application.picasso.load(images_url[i]).into(holder.iv_profile_row_images[i]);
            }

		}
		
		// Status 2 shows the overlay, sized to the main layout's height as measured at bind time.
		// Any other status hides the overlay with GONE, so it takes no space.
		if (whichits_array.get(position).WhichitStatus == 2) {
			holder.rl_block.setVisibility(View.VISIBLE);
            //set the height of the rl_block to be same as the main layout height
            holder.rl_block.getLayoutParams().height = holder.ll_sent_main_layout.getHeight();

		} else {
			holder.rl_block.setVisibility(View.GONE);
		}
	}

	public class ViewHolder {
		public TextView tv_proile_row_question, tv_proile_row_time,  tv_profile_row_votes, tv_profile_row_comments, tv_profile_row_icons;
		public RelativeLayout rl_block;
		public RelativeLayout ll_sent_main_layout;
        public int position;
        /**
         * Fixed at four slots, matching the four image views looked up in the row layout.
         */
        public ImageView[] iv_profile_row_images = new ImageView[4];		
	}

}
