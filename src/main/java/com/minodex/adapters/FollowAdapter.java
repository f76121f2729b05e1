/*
 * Shows a list of users, each with full name, @handle, round profile picture and a follow button,
 * and lets the viewer open a user's page or change the follow relationship. getView recycles rows
 * through a ViewHolder, and setDataToTheViews binds each row. Taps on the picture or either name
 * go to clickOnUser, and taps on the button change the status. A status change updates the row's
 * model at once, redraws the button and sends the action to the server on a new thread. The reply
 * lands in the shared status field, and FollowRunnable reads it once myHandler posts it back.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.FillUserHeader;
import com.minodex.activities.InputActivity;
import com.minodex.activities.UserActivity;

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<UserBasicInfo> {

	/**
	 * Layout inflated for each new row; it is also given to the ArrayAdapter superclass.
	 */
	int layoutResourceId;
	/**
	 * Same list the superclass was given, so positions here match getView positions; the click
	 * handlers read it at click time.
	 */
	private final ArrayList<UserBasicInfo> follow_array;
	private final Context context;
	/**
	 * Supplies the signed-in user's ID and token, stored under the "com.whichit" preferences name.
	 */
	private SharedPreferences shared_preferences;
	private PerformActionOnUserObj perform_action_on_user;
	/**
	 * Written by the worker thread in threadSendFollowRequest and read by FollowRunnable; each
	 * request overwrites it, so with two requests in flight a runnable may read the later reply.
	 */
	private StatusBetweenUsersResult status;
	private ApplicationHolder application;
	/**
	 * Created with the adapter, so it posts to the Looper of the thread that built the adapter,
	 * which is where FollowRunnable runs.
	 */
	final Handler myHandler = new Handler();

	public FollowAdapter(Context context, int layoutResourceId,
									ArrayList<UserBasicInfo> follows) {
		super(context, layoutResourceId, follows);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.follow_array = follows;
		shared_preferences = context.getSharedPreferences("com.whichit",
				Context.MODE_PRIVATE);
		application = (ApplicationHolder) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// First let's verify the convertView is not null
		if (convertView == null) {
			// This a new view we inflate the new layout
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResourceId, null);
			// Now we can fill the layout with the right values
			ViewHolder holder = new ViewHolder();

			holder.bt_user_follow = (ImageButton) convertView
				.findViewById(R.id.bt_follow_action);

			holder.tv_follow_full_name = (TextView) convertView
				.findViewById(R.id.tv_follow_full_name);

			holder.tv_follow_user_name = (TextView) convertView
				.findViewById(R.id.tv_follow_user_name);

			holder.iv_follow_picture = (ImageView) convertView
				.findViewById(R.id.iv_follow_picture);

			// Storing the holder on the row lets a recycled convertView skip the findViewById
			// lookups.
			convertView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// Any exception while binding is dropped, and the row is still returned as far as it was
		// filled.
		try {
			setDataToTheViews(holder, position);
		} catch (Exception e) {

		}

		return convertView;
	}

	/**
	 * Does nothing when the row's UserID equals the signed-in user's stored ID, so tapping oneself
	 * stays on this screen.
	 */
	private void clickOnUser(int position) {
		if (!shared_preferences.getString("com.whichit.UserID", "").equals(
			follow_array.get(position).UserID)) {
			Intent intent_user = new Intent(context, UserActivity.class);
			intent_user.putExtra("UserID", follow_array.get(position).UserID);
			new FillUserHeader(follow_array.get(position));
			// The context must be an Activity, since the transition call below casts it.
			context.startActivity(intent_user);
			((Activity) context).overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
		}

	}

	private void setDataToTheViews(final ViewHolder holder, final int position) {

		final UserBasicInfo user = follow_array.get(position);
		holder.tv_follow_full_name.setText(user.FullName);
		holder.tv_follow_user_name.setText("@" + user.UserName);
		setFollowButtonStatus(user.StatusBetweenUsers, holder.bt_user_follow);
		// Clears the previous bitmap first, so a recycled row does not show another user's picture
		// while Picasso loads.
		holder.iv_follow_picture.setImageBitmap(null);
		if (user.SmallProfilePictureUrl != null) {
			int borderColor = context.getResources().getColor(
				R.color.new_font_whichit);
			// Round crop with a border of width 2 in the app's font colour.
			CircleTransform ct = new CircleTransform(borderColor, 2);
			Picasso.with(context).load(user.SmallProfilePictureUrl)
				.transform(ct).into(holder.iv_follow_picture);
		} else {
			holder.iv_follow_picture
				.setImageResource(R.drawable.contacts_avatar);
		}

		// set clicks
		holder.iv_follow_picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnUser(position);
			}
		});

		holder.tv_follow_full_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnUser(position);

			}
		});
		holder.tv_follow_user_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnUser(position);
			}
		});
		holder.bt_user_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reread from the list at click time, so the handler sees status changes made by
				// earlier taps on this row.
				UserBasicInfo user = follow_array.get(position);
				// Friends opens InputActivity instead of changing the relationship.
				if (user.StatusBetweenUsers == Constant.RelationshipStatus.Friends
					.ordinal()) {
					Intent intent_camera = new Intent(context,
						InputActivity.class);
					context.startActivity(intent_camera);
					((Activity) context).overridePendingTransition(
						R.anim.push_bottom_in, R.anim.push_bottom_out);

				} else {
					// Stays 0 for any status other than the three below; then the status is
					// unchanged and 0 is sent as the action.
					int user_action = 0;
					// Strangers becomes Following and Followed becomes Friends, both with Follow;
					// Following goes back to Strangers with Unfollow.
					if (user.StatusBetweenUsers == Constant.RelationshipStatus.Strangers
									.ordinal()) {
						user.StatusBetweenUsers = Constant.RelationshipStatus.Following
										.ordinal();
						user_action = Constant.UserAction.Follow.ordinal();
					} else if (user.StatusBetweenUsers == Constant.RelationshipStatus.Followed
									.ordinal()) {
						user.StatusBetweenUsers = Constant.RelationshipStatus.Friends
										.ordinal();
						user_action = Constant.UserAction.Follow.ordinal();
					} else if (user.StatusBetweenUsers == Constant.RelationshipStatus.Following
									.ordinal()) {
						user.StatusBetweenUsers = Constant.RelationshipStatus.Strangers
										.ordinal();
						user_action = Constant.UserAction.Unfollow.ordinal();
					}
					// The model and button change at once, without waiting for the server's reply.
					sendFollowStatus(position, v, user_action);
					setFollowButtonStatus(user.StatusBetweenUsers,
						(ImageButton) v);

				}

			}
		});
	}

	/**
	 * Builds the request from the stored signed-in ID and token plus the target row's UserID, then
	 * hands it to the worker thread.
	 */
	private void sendFollowStatus(int position, View v, int user_action) {
		perform_action_on_user = new PerformActionOnUserObj();
		perform_action_on_user.UserID = shared_preferences.getString(
			"com.whichit.UserID", "");
		perform_action_on_user.Token = shared_preferences.getString(
			"com.whichit.Token", "");
		perform_action_on_user.UserIDToPerformActionOn = follow_array.get(
			position).UserID;
		perform_action_on_user.ActionToPerform = user_action;
		threadSendFollowRequest(perform_action_on_user);
	}

	/**
	 * The status is used as an index into RelationshipStatus.values(), so it must be a valid
	 * ordinal, or the lookup throws. Followed shares the Strangers image, and Requested also makes
	 * the button unclickable.
	 */
	private void setFollowButtonStatus(int status_between_users,
									ImageButton bt_user_follow) {
		Constant.RelationshipStatus statusWithUser = Constant.RelationshipStatus
				.values()[status_between_users];
		// -1 means no case matched, and the button keeps its current image.
		int resId = -1;
		switch (statusWithUser) {
		case Strangers:
			resId = R.drawable.user_follow_button_selector;
			break;
		case Following:
			resId = R.drawable.user_following_button_selector;
			break;
		case Blocked:
			resId = R.drawable.custom_follow_options_blocked_tap;
			break;
		case Requested:
			resId = R.drawable.custom_follow_options_sent_tap;
			bt_user_follow.setClickable(false);
			break;
		case Friends:
			resId = R.drawable.user_friends_button_selector;
			break;
		case Private:
			resId = R.drawable.custom_follow_options_private_tap;
			break;
		case Followed:
			resId = R.drawable.user_follow_button_selector;
			break;
		default:
			break;
		}
		if (resId != -1) {
			bt_user_follow.setImageResource(resId);
		}
	}

	/**
	 * Runs the blocking ServerAPI call off the caller's thread, stores the reply in status, then
	 * posts FollowRunnable through myHandler so the toast or flag update happens on the handler's
	 * thread.
	 */
	private void threadSendFollowRequest(final PerformActionOnUserObj obj) {

		Thread thread = new Thread() {
			@Override
			public void run() {

				ServerAPI server = new ServerAPI();
				status = server.performActionOnUser(obj);
				myHandler.post(new FollowRunnable());

			}
		};
		thread.start();

	}

	/**
	 * Runs on the handler's thread. A null response or null Result shows the network error.
	 * "Success" sets refresh_profile, and any other Result is ignored.
	 */
	class FollowRunnable implements Runnable {

		@Override
		public void run() {
			if (status == null || status.Result == null) {
				Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			} else if (status.Result.equals("Success")) {
				application.refresh_profile = true;
			}
		}
	}

	/**
	 * Caches one row's views; it is kept on the row view as its tag.
	 */
	public static class ViewHolder {
		public TextView tv_follow_full_name, tv_follow_user_name;
		public ImageView iv_follow_picture;
		public ImageButton bt_user_follow;
	}

}
