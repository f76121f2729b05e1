/*
 * Shows another user's profile: a header with picture, cover, counts, bio and follow button sits
 * above a pull-to-refresh list of that user's whichits, which pages in older items and offers
 * follow, unfollow and report actions. The target user comes from a "UserID" extra or from the
 * first path segment of a deep link, and a name matching the signed-in user sends them to
 * ProfileActivity instead. Each server call runs on its own thread, stores its reply and posts a
 * runnable to myHandler to update views: SendRunnable fills the header and list, FollowRunnable
 * redraws the follow button, and WhichitRunnable appends a page. The static user_header lets a
 * caller hand over a profile to draw before any fetch, and every request carries the login id and
 * token from shared preferences.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Events.BaseEvent;
import com.minodex.Server.Events.GetUserInfoEvent;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.WhichitsForUser;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.PullToRefreshListView;
import com.minodex.Utils.UrlToView;
import com.minodex.Utils.WhBaseActivity;
import com.minodex.adapters.ProfileSentAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class UserActivity extends WhBaseActivity  {
	
	final Handler getProfileHandler = new Handler();
	/**
	 * Created with the activity on the main thread, so it binds to the main looper and every
	 * runnable the worker threads post to it runs where views may be touched.
	 */
	final Handler myHandler = new Handler();
	ServerAPI server = new ServerAPI();
	private TextView tx_user_nick;
	private PerformActionOnUserObj perform_action_on_user;
	/**
	 * Action that the next sendFollowStatus call sends. setFollowButtonStatus and the options
	 * dialog overwrite it, and FollowRunnable compares it with Report to decide on the toast.
	 */
	private int user_action = Constant.UserAction.Follow.ordinal();
	/**
	 * True while a page of older whichits is being fetched, so onScroll starts at most one such
	 * request at a time.
	 */
	private boolean lock_server_request = false;
	private View footerView;
	private ProgressBar iv_small_splash;
	private ImageButton bt_user_follow;
	private ImageView iv_user_image;
	private ProfileSentAdapter profile_adapter;
	/**
	 * Sent as TypeOfList with each page request; nothing here changes it from 0.
	 */
	private int sent_or_received = 0;
	private ImageButton ib_phone;
	private PullToRefreshListView lv_user_whichits;
	private SharedPreferences shared_preferences;
	private GetProfileObj get_profile_obj;
	private GetWhichitsListForUser get_whichits_list_user;
	private StatusBetweenUsersResult status;
	/**
	 * Last profile fetched by threadGetProfile, null until the first reply. While it is null, the
	 * follow click and FollowRunnable fall back on user_header, and the options dialog leaves the
	 * unfollow row as the layout has it.
	 */
	private ProfileRecieved profile;
	/**
	 * Id of the shown user. It is empty for a deep link by name until setDataOnViews replaces it
	 * with the UserID of the received profile.
	 */
	private String user_id;
	private TextView tv_profile_following;
	private TextView tv_profile_followers;
	private TextView tv_user_name;
	private TextView tv_user_bio;
	private TextView tv_user_location;
	private TextView tv_profile_whichit_num;
	private ImageButton tv_profile_website;
	private TextView tv_profile_hashtag_num;
	/**
	 * User name taken from a deep link path; it stays empty when the screen is opened with a
	 * UserID extra.
	 */
	private String userName = "";
	private boolean needLogin = false;
	private ImageView iv_cover;
	private ApplicationHolder application;
		
	/**
	 * Posts each event in the list to the default EventBus and returns without waiting for
	 * subscribers. The list holds only the hashtag request, keyed "hashtags_" plus the id, so id
	 * 42 gives the key "hashtags_42".
	 */
	public static void prefetchUserLists (String userID) {
		ArrayList<GetUserInfoEvent> getUserListEvents = new ArrayList<GetUserInfoEvent>();

		GetUserInfoEvent getUserHash = new GetUserInfoEvent(BaseEvent.PREFETCH_PUT, "hashtags_" + userID, userID, GetUserInfoEvent.UserInfoType.HashTags);
		getUserListEvents.add(getUserHash);

		for (GetUserInfoEvent getUserInfoEvent:getUserListEvents) {
			EventBus.getDefault().post(getUserInfoEvent);
		}
	}
	/**
	 * Shared across screens: a caller fills it before starting this activity so the header can be
	 * drawn at once, and getDataIntoViews replaces it with a fetched profile. The website and
	 * picture handlers read their URLs from it.
	 */
	public static ProfileRecieved user_header = new ProfileRecieved();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		application = (ApplicationHolder) getApplicationContext();

		// Each request built below reads the login id and token from this file, under the keys
		// com.whichit.UserID and com.whichit.Token.
		shared_preferences = getSharedPreferences("com.whichit", MODE_PRIVATE);		

		user_id =  getIntent().getStringExtra("UserID");

		// Set by a notification launch; it makes onCreate fetch the profile instead of drawing
		// user_header.
		boolean isFromNotification = getIntent().getBooleanExtra("START_NOTIFICATION",false);

		if (user_id == null) {
			user_id = "";
			if (getIntent().getData() != null && getIntent().getData().getPath() != null) {
				String path = getIntent().getData().getPath();
				if (!StringUtils.isEmpty(path) && path.split("/").length > 1) {
					// The path starts with "/", so element 1 is the first segment. For example,
					// "/name/x" gives "name"; a path of "/" alone has none and names no user.
					userName = path.split("/")[1];
					UserHolder holder = UserHolder.GetUserFromPref(shared_preferences);
					// The case-insensitive match sends the signed-in user to their own profile
					// screen and closes this one.
					if (holder.UserName.equalsIgnoreCase(userName)){

						Intent intent_profile = new Intent(this, ProfileActivity.class);
						startActivity(intent_profile);
						finish();
					}
					else
					{
						// signed in or not, the named user's profile is fetched (the static header
						// holds whoever was opened last)
						isFromNotification = true;
					}

				}
			}
		}

		// getViewsID must run first. It binds the fields used below and adds the header view
		// before setRecievedList sets the adapter, an order that older ListView versions require.
		getViewsID();
		Whichit[]  which = new Whichit[0];
		// An empty adapter is installed at once so the list has one before any reply; SendRunnable
		// later replaces it with the fetched whichits.
		setRecievedList(which);

		// A notification or a deep link naming a user fetches the profile first. Otherwise the
		// static user_header, filled before this screen opened, is shown at once.
		if (isFromNotification || needLogin)
		{
			if (!needLogin)
			{
				getDataIntoViews();
			}
		}
		else
		{
			setDataOnViews(user_header);
			// Fetches the full profile again; its reply refreshes the header and fills the list.
			getUserWhichits();
			// Listeners are attached only after data is on the views, because the website and
			// picture handlers read user_header.
			handleClicksAndSwipes();
		}
	}

	/**
	 * Checks again whether the name belongs to the signed-in user, then requests the profile by
	 * both id and name. A deep link supplies only the name, and the extra supplies only the id.
	 */
	private void getDataIntoViews()
	{
		UserHolder holder = UserHolder.GetUserFromPref(shared_preferences);
		if (holder.UserName.equalsIgnoreCase(userName)){

			Intent intent_profile = new Intent(this, ProfileActivity.class);
			startActivity(intent_profile);
			finish();
		}
		else {

			final GetProfileObj getUserData = new GetProfileObj();
			getUserData.UserID = shared_preferences.getString("com.whichit.UserID", "");
			getUserData.Token = shared_preferences.getString("com.whichit.Token", "");
			getUserData.UserIDToPerformActionOn = user_id;
			getUserData.UserNameToPerformActionOn = userName;

			Thread multi_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The network call runs off the UI thread. Only the posted runnable touches
					// views. Without a successful reply (no network, no such user) the screen stays
					// empty and the static header keeps its value.
					final ProfileRecieved fetched = ServerAPI.getInstance().getUserProfile(getUserData);
					UserActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fetched == null || !"Success".equals(fetched.Result)) {
								return;
							}
							user_header = fetched;
							setDataOnViews(user_header);
							getUserWhichits();
							handleClicksAndSwipes();
						}
					});
				}
			});
			multi_thread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			finish();
		}
		else
		{
			getDataIntoViews();
		}
	}

	/**
	 * Opens UserListsActivity for this user at the tab given by stratingTab. The click handlers
	 * below pass 0 from the following count, 1 from the followers count and 2 from the hashtag
	 * count.
	 */
	private void displayUserLists(int stratingTab)	{
		Intent intent_follow = new Intent(this, UserListsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", user_id);
		bundle.putInt("START_TAB", stratingTab);
		intent_follow.putExtras(bundle);
		startActivity(intent_follow);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	protected void onStop() {
		super.onStop();
  	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app activation to the Facebook SDK event logger each time this screen comes
		// to the front.
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	


	/**
	 * Wires every header and list listener; called once header data is in place.
	 */
	private void handleClicksAndSwipes() {
		tv_profile_website.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!user_header.Website.startsWith("http://") && !user_header.Website.startsWith("https://") )
				{
					user_header.Website = "http://" + user_header.Website;
				}
				
				 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user_header.Website));
				 startActivity(browserIntent);
			}
		});
		
		tx_user_nick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Tapping the nick scrolls the list back to the top.
				lv_user_whichits.smoothScrollToPosition(0);
			}
		});
		iv_user_image.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				
				
				// The picture dialog opens only when a small picture URL exists; the full-size URL
				// is then loaded into the same view after the small one.
				if(UserActivity.user_header.SmallProfilePictureUrl!=null){
				final Dialog dialog_image = new Dialog(UserActivity.this);
				dialog_image.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_image.setContentView(R.layout.dialog_user_picture);
				dialog_image.show();
				ImageView dialog_iv_user_picture = (ImageView)dialog_image.findViewById(R.id.dialog_iv_user_picture);
				UrlToView url_to_view = new UrlToView(UserActivity.this);
				
					url_to_view.setImageOnImageView(UserActivity.user_header.SmallProfilePictureUrl, dialog_iv_user_picture, true);
					url_to_view.setImageOnImageView(UserActivity.user_header.ProfilePictureUrl, dialog_iv_user_picture, true);

				}
			}
		});
		
		bt_user_follow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Friends status, taken from the fetched profile or from user_header while none
				// has arrived, makes this button open InputActivity. Any other status sends
				// user_action.
				if((profile==null && user_header.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal()) 
						|| (profile!=null &&  profile.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal()))
				{
					Intent intent_camera = new Intent(UserActivity.this,InputActivity.class);
					startActivity(intent_camera);
					overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
				}else{
					
					sendFollowStatus();
					// Disabled until setFollowButtonStatus, called from FollowRunnable, enables it
					// again, so a second tap cannot send the action twice meanwhile.
					bt_user_follow.setEnabled(false);
						
				}
				
			}
		});
		
		
		tv_profile_following.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				displayUserLists(0);
				
			}
		});
		
		tv_profile_followers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				displayUserLists(1);
			}
		});
		
		tv_profile_hashtag_num.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayUserLists(2);
			}
		});

		lv_user_whichits.setClickable(true);
		lv_user_whichits.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				WhichitActivity.whichit =  (Whichit) lv_user_whichits.getItemAtPosition(position+2);

		 		Intent intent_whichit = new Intent(UserActivity.this,WhichitActivity.class);
		 		
		 		startActivity(intent_whichit);
		 		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		});
		
		lv_user_whichits.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				if (view.getAdapter() != null) {
					// Fires when the last visible row is within three of the end and the list has
					// scrolled off the top. For example, with 20 items, first visible 12 and 6
					// visible, 18 >= 17 starts a request; the firstVisibleItem > 0 check keeps the
					// first layout from paging.
					if ((firstVisibleItem + visibleItemCount >= totalItemCount - 3) && totalItemCount > 0 && firstVisibleItem > 0) {
						if (!lock_server_request) {
							lock_server_request = true;
							get_whichits_list_user = new GetWhichitsListForUser();
							get_whichits_list_user.UserID = shared_preferences.getString("com.whichit.UserID", "");
							get_whichits_list_user.Token = shared_preferences.getString("com.whichit.Token", "");
							get_whichits_list_user.LastWhichitID = profile_adapter.getItem(profile_adapter.getCount() - 1).WhichitID;
							get_whichits_list_user.UserIDToPerformActionOn = user_id;
							get_whichits_list_user.TypeOfList = sent_or_received;
							threadAddNewWhichits(get_whichits_list_user, get_whichits_list_user.TypeOfList);
							// A spinner footer shows while the page loads; WhichitRunnable removes
							// it whatever the reply.
							footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_explore, null,false);
							
							iv_small_splash = (ProgressBar) footerView.findViewById(R.id.progressBar);

							iv_small_splash.setVisibility(View.VISIBLE);

							lv_user_whichits.addFooterView(footerView);
							footerView.setVisibility(View.VISIBLE);
						
						}
					}
				}	
			}
		});
		lv_user_whichits.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull-to-refresh fetches the whole profile again. On success with a Sent array,
				// SendRunnable replaces the adapter rather than appending to it.
				getUserWhichits();
				
			}
		});


	}
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	    // Plays the push-right exit animation after the activity finishes.
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	
	/**
	 * Public with a View parameter, the signature an android:onClick layout attribute needs. It
	 * closes the screen with the same right-slide animation as back.
	 */
	public void onUserBack(View v) {
		
		 this.finish();
		 overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);		
	}
	
	/**
	 * Shows the options dialog, where Report always sends. The unfollow row and its divider line2
	 * show only when the fetched profile says Friends.
	 */
	public void onUserOptions(View v) {

		final Dialog dialog_user_options = new Dialog(this);
		dialog_user_options.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_user_options.setContentView(R.layout.dialog_user_options);
		dialog_user_options.show();

		Button bt_report = (Button) dialog_user_options.findViewById(R.id.bt_report_user);

		bt_report.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// user_action stays Report until a setFollowButtonStatus branch that sets an
				// action replaces it; FollowRunnable reads it to show the report toast.
				user_action = Constant.UserAction.Report.ordinal();
				sendFollowStatus();
				dialog_user_options.dismiss();
			}
		});

		Button bt_unfollow = (Button) dialog_user_options.findViewById(R.id.bt_unfollow);

		TextView line2 = (TextView) dialog_user_options.findViewById(R.id.line2);

		if (profile != null) {
			if (profile.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal()) {
				bt_unfollow.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
			} else {
				bt_unfollow.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			}
		}

		bt_unfollow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				user_action = Constant.UserAction.Unfollow.ordinal();
				sendFollowStatus();
				dialog_user_options.dismiss();
			}
		});

	}

	/**
	 * Builds the action request from the stored login, the shown user's id and the current
	 * user_action, then sends it on a worker thread; FollowRunnable handles the reply.
	 */
	private void sendFollowStatus() {
		perform_action_on_user = new PerformActionOnUserObj();
		perform_action_on_user.UserID = shared_preferences.getString("com.whichit.UserID", "");
		perform_action_on_user.Token = shared_preferences.getString("com.whichit.Token", "");
		perform_action_on_user.UserIDToPerformActionOn = user_id;
		perform_action_on_user.ActionToPerform = user_action;
		threadSendFollowRequest(perform_action_on_user);
	}

	public void onPhoneClick(View v) {

		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed. Nothing happens before the profile is fetched or when it has no number.
		if(profile!=null && profile.PhoneNumber!=null && !profile.PhoneNumber.isEmpty())
		{
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + profile.PhoneNumber));
    		startActivity(intent);
		}
	}
	
	private void getViewsID() {
		
		lv_user_whichits = (PullToRefreshListView)findViewById(R.id.lv_user_whichits);
		tx_user_nick = (TextView)findViewById(R.id.tx_user_nick);
		
		// The profile fields live in a layout added as a non-selectable list header, so they
		// scroll with the list and are found in header rather than in the activity.
		View header = getLayoutInflater().inflate(R.layout.header_profile_user, null);
		lv_user_whichits.addHeaderView(header, null, false);
		bt_user_follow = (ImageButton) header.findViewById(R.id.bt_user_follow);
		iv_user_image = (ImageView) header.findViewById(R.id.iv_profile_pic);
		iv_cover = (ImageView)header.findViewById(R.id.iv_cover);

		tv_profile_following = (TextView) header
				.findViewById(R.id.tv_profile_following);
		tv_profile_followers = (TextView) header
				.findViewById(R.id.tv_profile_followers);

		tv_user_bio = (TextView)header.findViewById(R.id.tv_profile_bio);
		tv_user_location = (TextView)header.findViewById(R.id.tv_profile_location);
		tv_user_name = (TextView)header.findViewById(R.id.tv_profile_name);

		tv_profile_website = (ImageButton) header.findViewById(R.id.tv_profile_website);

		ib_phone = (ImageButton)header.findViewById(R.id.tv_profile_phone);
		
		tv_profile_whichit_num = (TextView)header.findViewById(R.id.tv_profile_whichit_num);

		tv_profile_hashtag_num = (TextView)header.findViewById(R.id.tv_profile_hashtag_num);
		
		
	}
	/**
	 * Requests the full profile for user_id; SendRunnable uses the reply for both the header and
	 * the list of sent whichits.
	 */
	private void getUserWhichits() {
		
		get_profile_obj = new GetProfileObj();
		get_profile_obj.UserID = shared_preferences.getString("com.whichit.UserID", "");
		get_profile_obj.Token = shared_preferences.getString("com.whichit.Token", "");
		get_profile_obj.UserIDToPerformActionOn = user_id;
		threadGetProfile(get_profile_obj);
	}
	
	/**
	 * Builds a new adapter over a growable ArrayList copy of the array, since Arrays.asList alone
	 * is fixed-size and WhichitRunnable adds later pages to it.
	 */
	private void setRecievedList(Whichit[]sent) {
		
		ArrayList<Whichit> sent_arraylist = new ArrayList<Whichit>(
				Arrays.asList(sent));
		
		profile_adapter = new ProfileSentAdapter(this, 
				R.layout.row_profile_sent_listview, sent_arraylist, new itemClickListner());
		
		lv_user_whichits.setAdapter(profile_adapter);
		
	}


	private void setDataOnViews(ProfileRecieved result) {
		
		// user_id follows the received profile, so later follow, paging and list requests target
		// this user even when the screen was opened by name.
		user_id = result.UserID;

		prefetchUserLists(result.UserID);

		UrlToView url_to_view = new UrlToView(this);

		url_to_view.setImageOnImageView(result.SmallProfilePictureUrl,
						iv_user_image, false);

		if (result.AndroidCoverPhotoUrl != null && result.AndroidCoverPhotoUrl.length() > 0) {
			//Picasso
			application.picasso.load(result.AndroidCoverPhotoUrl).into(iv_cover);
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The cover height is the screen width times COVER_RATIO, so a 1080-pixel width with a
		// ratio of 0.5 would give 540 pixels.
		iv_cover.getLayoutParams().height = (int)(displaymetrics.widthPixels * Constant.COVER_RATIO);

		tv_profile_following.setText(result.NumOfFollowing + "\n"+ getString(R.string.following));
		tv_profile_followers.setText(result.NumOfFollowers	+ "\n" + getString(R.string.followers));
		if(result.Bio!=null&&!result.Bio.isEmpty())
		{
			tv_user_bio.setText(result.Bio);
		}
		else
		{
			tv_user_bio.setVisibility(View.GONE);
		}

		// Linkify runs after the text is set and turns web addresses, emails, phone numbers and
		// map addresses in the bio into links.
		Linkify.addLinks(tv_user_bio, Linkify.ALL);

		// keep links white after autolinking the text view
		tv_user_bio.setLinkTextColor(Color.parseColor("#FFFFFF"));

		if(result.Website!=null&&!result.Website.isEmpty())
		{
			
			tv_profile_website.setVisibility(View.VISIBLE);
			
		}
		else
		{
			// INVISIBLE, unlike GONE, keeps the button's space in the header.
			tv_profile_website.setVisibility(View.INVISIBLE);
		}
		if(result.PhoneNumber!=null&&!result.PhoneNumber.isEmpty())
		{
			// The phone button is only ever shown here; its hidden state comes from the layout.
			ib_phone.setVisibility(View.VISIBLE);
		}
		tv_user_name.setText(result.FullName);
		tx_user_nick.setText("@" + result.UserName);
		tv_user_location.setText(result.Location);
		// A newline in each count puts its label under the number.
		tv_profile_whichit_num.setText(result.NumOfSent+"\nwhichits");
		tv_profile_hashtag_num.setText(result.NumOfHashTags+"\n#");

		setFollowButtonStatus(result.StatusBetweenUsers);
	}
	
	/**
	 * Maps the relationship code to the button image and the action the next tap sends. Strangers,
	 * Followed and Private give Follow, Following gives Unfollow, and Blocked gives UnBlock.
	 * Requested makes the button unclickable, Friends changes only the image, and Error and MySelf
	 * change nothing. All paths end by enabling the button.
	 */
	private void setFollowButtonStatus(int status_between_users)
	{
		if (status_between_users == Constant.RelationshipStatus.Strangers
				.ordinal() || status_between_users == Constant.RelationshipStatus.Followed.ordinal()) {
			bt_user_follow.setImageResource(R.drawable.user_screen_follow_button_selector);
			user_action = Constant.UserAction.Follow.ordinal();
		} else if (status_between_users == Constant.RelationshipStatus.Following
				.ordinal()) {
			bt_user_follow.setImageResource(R.drawable.user_following_button_selector);
			user_action = Constant.UserAction.Unfollow.ordinal();
		} else if (status_between_users == Constant.RelationshipStatus.Blocked
				.ordinal()) {
			user_action = Constant.UserAction.UnBlock.ordinal();
		} else if (status_between_users == Constant.RelationshipStatus.Requested
				.ordinal()) {
			bt_user_follow.setClickable(false);
		} else if (status_between_users == Constant.RelationshipStatus.Friends
				.ordinal()) {

			bt_user_follow.setImageResource(R.drawable.user_friends_button_selector);
			
		} else if (status_between_users == Constant.RelationshipStatus.Error
				.ordinal()) {
			// nothing to show on error
		} else if (status_between_users == Constant.RelationshipStatus.MySelf
				.ordinal()) {
			// nothing to change for the user's own profile
		} else if (status_between_users == Constant.RelationshipStatus.Private
				.ordinal()) {
			user_action = Constant.UserAction.Follow.ordinal();
		}
		bt_user_follow.setEnabled(true);
	}
	private void threadGetProfile(final GetProfileObj obj) {
		// Shows the refresh spinner; SendRunnable ends it whatever the reply.
		lv_user_whichits.setRefreshing();
		Thread thread = new Thread() {
			@Override
			public void run() {
				ServerAPI server = new ServerAPI();
				// The reply is kept in the profile field, which the click handlers and
				// FollowRunnable read later.
				profile = server.getUserProfile(obj);
				myHandler.post(new SendRunnable());
			}
		};
		thread.start();
	}
	/**
	 * Runs on the main thread through myHandler after each profile fetch.
	 */
	class SendRunnable implements Runnable {
		@Override
		public void run() {
			// A null or non-Success reply leaves the views as they are and ends the refresh; a pull
			// asks again.
			if (profile != null) {
				if (profile.Result.equals("Success")) {
					setDataOnViews(profile);
					// A reply without a Sent array keeps the list already shown.
					if (profile.Sent!=null){
						setRecievedList(profile.Sent);	
					}
				}
			}
			lv_user_whichits.onRefreshComplete();
		}
	}

	private void threadSendFollowRequest(final PerformActionOnUserObj obj) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				ServerAPI server = new ServerAPI();
				// The reply goes into status for FollowRunnable; each tap that sends starts its
				// own thread.
				status = server.performActionOnUser(obj);
				myHandler.post(new FollowRunnable());
			}
		};
		thread.start();
	}

	class FollowRunnable implements Runnable {
		@Override
		public void run() {
			// The stored profile, once fetched, is kept in step. A null status (no network) sends
			// nothing again and gives the button back with the action of the status known.
			if (status != null && status.Result != null) {
				if (status.Result.equals("Success")) {
					if (profile != null) {
						profile.StatusBetweenUsers = status.StatusBetweenUsers;
					}
					// A toast confirms only a report; other actions just redraw the button from
					// the new status.
					int temp_action = Constant.UserAction.Report.ordinal();
					if (user_action == temp_action) {
						Toast.makeText(UserActivity.this, getString(R.string.report_sent),Toast.LENGTH_LONG).show();
					}

					setFollowButtonStatus(status.StatusBetweenUsers);

				}
			} else {
				setFollowButtonStatus(profile != null ? profile.StatusBetweenUsers : user_header.StatusBetweenUsers);
			}
		}
	}
	
	//more whichits
	private void threadAddNewWhichits(final GetWhichitsListForUser get_whichits_list_user,
			final int type) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				System.gc();
				WhichitsForUser result = server.getWhichitsListForUser(get_whichits_list_user);
				// The post moves the handling of the reply to the main thread, along with the list
				// type.
				myHandler.post(new WhichitRunnable(result, type));
			}
		};
		thread.start();
	}

	class WhichitRunnable implements Runnable {
		private WhichitsForUser whichits_recieved;

		private int type;

		public WhichitRunnable(WhichitsForUser result,
				int type) {
			this.type = type;
			this.whichits_recieved = result;


		}

		@Override
		public void run() {

			if (whichits_recieved != null && whichits_recieved.Result != null) {

				if (whichits_recieved.Result.equals("Success")) {
					if (whichits_recieved.WhichitsForUser != null
							&& whichits_recieved.WhichitsForUser.length > 0) {

						lv_user_whichits.removeFooterView(footerView);

						int whichits_recieved_length = whichits_recieved.WhichitsForUser.length;
						// Rows are added one at a time to the adapter's backing list, with a
						// notification after each, so they appear after the whichits already
						// shown.
						for (int i = 0; i < whichits_recieved_length; i++) {

							profile_adapter.add(whichits_recieved.WhichitsForUser[i]);

							profile_adapter.notifyDataSetChanged();
						}
						// The lock is released only here, so the next scroll near the end can
						// fetch another page.
						lock_server_request = false;
					}

					else {
						lv_user_whichits.removeFooterView(footerView);

					}
				} else {
					// A non-Success reply ends the paging like an empty page.
					lv_user_whichits.removeFooterView(footerView);
				}
			} else {
				// A null reply, or one with no Result, ends it the same way.
				lv_user_whichits.removeFooterView(footerView);
			}

		}
	}
	
	//WHICHIT CLICK
		class itemClickListner implements OnClickListener {

			

			public itemClickListner() {
				
			}
			
			@Override
			public void onClick(View v) {

		 		// The row's tag holds its whichit, which is handed to WhichitActivity through both
		 		// its static field and the application's appData before the screen starts.
		 		Whichit whichit = (Whichit)v.getTag(R.id.TAG_WHICHIT_ROW);

				WhichitActivity.whichit =  whichit;

		 		((ApplicationHolder)getActivity().getApplicationContext()).appData.currentWhichit = whichit;

		 		Intent intent_whichit = new Intent(getActivity(),WhichitActivity.class);
		 		
		 		startActivity(intent_whichit);
		 		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		}
		
		
		/**
		 * Returns this activity, which gives inner classes such as itemClickListner a short way to
		 * reach it.
		 */
		private Activity getActivity()
		{
			return this;
		}
	
	
}
