/*
 * Shows the signed-in user's own profile: a header row with name, counts, bio, site and pictures
 * sits above a pull-to-refresh list of that user's sent or received whichits. On first show, the
 * header is filled from values cached in the "com.whichit" preferences. A background thread then
 * asks the server for the profile, and SendRunnable, posted back through myHandler, redraws the
 * header, rewrites the cache and refills the current tab's adapter. Scrolling near the bottom
 * starts a page request keyed by the last item's WhichitID, and WhichitRunnable appends that page
 * to the tab's adapter. The fields sent_or_received and lock_server_request are shared by the tab
 * buttons, the scroll listener and both runnables; they decide which adapter receives data and
 * whether another page may be requested.
 */
package com.minodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.WhichitsForUser;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.PullToRefreshListView;
import com.minodex.Utils.UrlToView;
import com.minodex.adapters.ProfileRecievedAdapter;
import com.minodex.adapters.ProfileSentAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends Fragment {

	/**
	 * Root view from onCreateView. Only the list is found in it; the header widgets are looked up
	 * in the separately inflated header row.
	 */
	private View view_inflate;
	
	private TextView tv_profile_full_name;
	private TextView tv_profile_user_name;
	private ImageView iv_profile_image;

	private TextView tv_profile_whichit_num;
	private TextView tv_profile_hashtag_num;
	private TextView tv_profile_location;
	/**
	 * Header values read from the preferences cache. Its Website is what the site button opens,
	 * and setDataOnViews keeps that field in step with the profile last shown.
	 */
	private ProfileRecieved profile_header = new ProfileRecieved();
	private ImageButton tv_header_site;
	private TextView bt_profile_following;
	private TextView bt_profile_followers;
	private TextView bt_profile_bio;
	
	private ImageButton bt_header_recieved;
	private ImageButton bt_header_sent;
	private ImageView iv_cover;
	
    SharedPreferences prefs;

	
	 final Handler getProfileHandler = new Handler();
	 final Handler myHandler = new Handler();
	 
	 ServerAPI server = new ServerAPI();

	private PullToRefreshListView lv_profile_user_whichits;
	private ProfileSentAdapter profile_sent_adapter;
	private ProfileRecievedAdapter profile_received_adapter;
	private GetWhichitsListForUser get_whichits_list_user;
	private View footerView;
	private ProgressBar iv_small_splash;
	/**
	 * Set true once the first profile reply of any kind has been handled by SendRunnable.
	 */
	private boolean boollean_once = false;
	/**
	 * True while a page request is out, and also after paging has ended; the scroll listener asks
	 * for no page while it is set. A tab switch or a non-empty page clears it.
	 */
	private boolean lock_server_request = false;
	/**
	 * The server's reply to the last profile fetch, written by the fetch thread. It is null before
	 * the first reply and after a null reply, and the tab buttons return early while it or its
	 * list is null.
	 */
	private ProfileRecieved profile;
	/**
	 * Which tab the list shows: 0 for sent, 1 for received, which is the starting tab. It is also
	 * sent as TypeOfList when paging.
	 */
	private int sent_or_received = 1;
	private ApplicationHolder application;
	protected static final int PICTURE = 20;
	private DefaultResult defaultResult;
	private Drawable my_profile_choose_mark;

	private View.OnClickListener bioOnClickListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view_inflate = inflater.inflate(R.layout.activity_profile, container, false);
        prefs = getActivity().getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        application = (ApplicationHolder)getActivity().getApplicationContext();
        
        
        String userID = prefs.getString("com.whichit.UserID","");
        UserActivity.prefetchUserLists(userID); // prefetch user lists info
        
   
		// Views must be found before listeners can be attached to them; data loading is left to
		// setUserVisibleHint and onResume.
		getViewsID();
		handleClicksAndSwipes();
		return view_inflate;
}


	/**
	 * Opens the user lists screen for the signed-in user. The callers pass 0 from the following
	 * count, 1 from the followers count and 2 from the hashtag count as START_TAB.
	 */
	private void displayUserLists(final int stratingTab) {
		
		Intent intent_follow = new Intent(getActivity(), UserListsActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", prefs.getString("com.whichit.UserID", ""));
		bundle.putInt("START_TAB", stratingTab);
		intent_follow.putExtras(bundle);
		startActivity(intent_follow);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loads when the page becomes visible and either no server profile has arrived yet or the
		// application-wide refresh_profile flag is set.
		if ((isVisibleToUser && profile == null) || (isVisibleToUser && application.refresh_profile)){
			fillHeaderAndRefreshData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reads the preferences again before a possible reload; the reload happens only while the
		// shared refresh_profile flag is set.
		prefs = getActivity().getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
		if (application.refresh_profile)
		{
			fillHeaderAndRefreshData();
		}
	}
	

	
	private void handleClicksAndSwipes() {
		
		tv_header_site.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Profile Web", null);
				if (!profile_header.Website.startsWith("http://") && !profile_header.Website.startsWith("https://"))
					profile_header.Website = "http://" + profile_header.Website;

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profile_header.Website));
				startActivity(browserIntent);
			}
		});
		
		iv_profile_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});

		 // Kept in a field so setDataOnViews can attach the same editor-opening listener when it
		 // shows the empty-bio prompt.
		 bioOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent_user_profile = new Intent(getActivity(), ProfileEditActivity.class);
				startActivity(intent_user_profile);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		
		bt_profile_bio.setOnClickListener(bioOnClickListener);

		// Tapping the whichit count switches to the sent tab just as bt_header_sent does, but it
		// leaves the tab button images unchanged.
		tv_profile_whichit_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Profile Header Whichits", null);
				if (profile == null || profile.Sent == null)
				{
					return;
				}
				lock_server_request = false;
				setSentList(profile.Sent);		
				sent_or_received = 0;
			}});
		
		bt_header_sent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Profile Sent", null);
				// The images change before the null check, so the tab looks selected even when no
				// profile has loaded yet.
				bt_header_recieved.setImageResource(R.drawable.profile_recived_button_selector);
				bt_header_sent.setImageResource(R.drawable.send_tap);
				if (profile == null || profile.Sent == null)
				{
					return;
				}
				// Clearing the lock before the adapter is swapped lets paging start afresh on the
				// new tab, even if the old tab had reached its end.
				lock_server_request = false;
				setSentList(profile.Sent);		
				sent_or_received = 0;
			}
		});
		
		
		// Received is the starting tab, matching the initial sent_or_received value of 1.
		bt_header_recieved.setImageResource(R.drawable.recieved_tap);

		bt_header_recieved.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bt_header_recieved.setImageResource(R.drawable.recieved_tap);
				bt_header_sent.setImageResource(R.drawable.profile_send_button_selector);
            	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Profile Received", null);
      				if (profile == null || profile.Received == null)
				{
					return;
				}
      				lock_server_request = false;
      				setRecievedList(profile.Received);
      				sent_or_received = 1;		
				}
		});
		
				bt_profile_following.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						displayUserLists(0);
					}
				});
				
				bt_profile_followers.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						displayUserLists(1);
					}
				});

				 tv_profile_hashtag_num.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {
	                	 displayUserLists(2);
	                 }
	             });
				 
				 
				lv_profile_user_whichits.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (view.getAdapter() == null)
							return;
						// Fires when the last visible row is at or one before the final row; for
						// example, first 8, visible 6 and total 15 gives 14 >= 14.
						// firstVisibleItem > 0 means a list that fits on screen without scrolling
						// never pages, and the lock limits repeated scroll events to one request.
						if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) && totalItemCount > 0 && firstVisibleItem > 0 && lock_server_request == false) {
							// Set first, so the further onScroll calls that arrive during this
							// request fall through.
							lock_server_request = true;
							get_whichits_list_user = new GetWhichitsListForUser();
							get_whichits_list_user.UserID = prefs.getString("com.whichit.UserID", "");
							get_whichits_list_user.Token = prefs.getString("com.whichit.Token", "");
							get_whichits_list_user.UserIDToPerformActionOn = prefs.getString("com.whichit.UserID", ""); 
							get_whichits_list_user.TypeOfList = sent_or_received;
							// The last loaded item's WhichitID tells the server where the next
							// page starts; which adapter is read follows sent_or_received.
							if (sent_or_received == 0)
								get_whichits_list_user.LastWhichitID = profile_sent_adapter.getItem(profile_sent_adapter.getCount() - 1).WhichitID;
							else if (sent_or_received == 1)
								get_whichits_list_user.LastWhichitID = profile_received_adapter.getItem(profile_received_adapter.getCount() - 1).WhichitID;
							// The type is passed by value, so the reply goes to the adapter of the
							// tab that asked, even if sent_or_received changes before it arrives.
							threadAddNewWhichits(get_whichits_list_user,get_whichits_list_user.TypeOfList);
							// A footer with a progress bar is shown while the page loads; each
							// branch of WhichitRunnable removes it again.
							footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_explore, null, false);
							iv_small_splash = (ProgressBar)footerView.findViewById(R.id.progressBar);
							lv_profile_user_whichits.addFooterView(footerView);
							footerView.setVisibility(View.VISIBLE);
							iv_small_splash.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
				});
				lv_profile_user_whichits.setFocusable(false);
				lv_profile_user_whichits.setClickable(true);
				lv_profile_user_whichits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WhichitActivity.whichit = (Whichit)lv_profile_user_whichits.getItemAtPosition(position+2);
						// Status 0 opens the whichit and status 2 offers to delete it; any other
						// status does nothing. The chosen item is handed over through the static
						// WhichitActivity.whichit.
						if (WhichitActivity.whichit.WhichitStatus == 0 )
						{
							Intent intent_whichit = new Intent(getActivity(), WhichitActivity.class);
							startActivity(intent_whichit);
							getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
						else if (WhichitActivity.whichit.WhichitStatus == 2)
						{
				        	openDeleteDialog();
						}
					}
				});
				
				
	    
		
		// Pull-to-refresh reloads the whole profile, the header and the current tab, not just the
		// list.
		lv_profile_user_whichits.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getMyWhichits();
			}
		});



	}
	

	 /**
	  * Asks the user to confirm deleting WhichitActivity.whichit, which each caller sets just
	  * before. Yes sends a request carrying that id, WhichitStatus 2 and the stored credentials,
	  * and both buttons close the dialog.
	  */
	 public void openDeleteDialog() { //delete whichit
        	Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.dialog_yes_no);
    		dialog.show();
        	((TextView)dialog.findViewById(R.id.title)).setText(R.string.delete_post);
    		((TextView)dialog.findViewById(R.id.tv_question)).setText(R.string.delete_post_explain);
    		Button bt_logout_cancel = ((Button)dialog.findViewById(R.id.bt_no));
    		bt_logout_cancel.setText(R.string.cancel);
    		bt_logout_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                dialog.dismiss();
                }
            });
    		Button bt_logout_yes = ((Button)dialog.findViewById(R.id.bt_yes));
    		bt_logout_yes.setText(R.string.delete_post_ok);
    		bt_logout_yes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						 DefaultSend obj = new DefaultSend();
						 obj.WhichitID = WhichitActivity.whichit.WhichitID;
						 obj.WhichitStatus = 2;
						 obj.Token = prefs.getString("com.whichit.Token", "");
						 obj.UserID = prefs.getString("com.whichit.UserID", "");
						 threadDeletePost(obj);
						 dialog.dismiss();
					}
				});
    	}
	
	

	/**
	 * Row click handler given to both adapters. It takes the Whichit stored on the clicked view
	 * under TAG_WHICHIT_ROW, so it does not rely on list positions.
	 */
	class itemClickListner implements View.OnClickListener {
	      @Override
	      public void onClick(View v) {
	    	 Whichit whichit = (Whichit)v.getTag(R.id.TAG_WHICHIT_ROW);
	    	 WhichitActivity.whichit = whichit;
	    	 if (WhichitActivity.whichit.WhichitStatus == 0 )
				{
	    		 	// Besides the static field, the whichit is also stored as
	    		 	// application.appData.currentWhichit before WhichitActivity starts.
	    		 	ApplicationHolder application = ((ApplicationHolder)getActivity().getApplicationContext());
					application.appData.currentWhichit = whichit;
					Intent intent_whichit = new Intent(getActivity(), WhichitActivity.class);
					startActivity(intent_whichit);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				else if (WhichitActivity.whichit.WhichitStatus == 2) //deleted whichit - let them delete it from here
				{
		        	openDeleteDialog();
				}
	      }
	  }
	  
	  
	
	/**
	 * The header widgets live in a separate header_profile row placed at the top of the list, so
	 * they scroll together with the whichits.
	 */
	private void getViewsID() {
		lv_profile_user_whichits = (PullToRefreshListView)view_inflate.findViewById(R.id.lv_profile_user_whichits);
		
		View header = getActivity().getLayoutInflater().inflate(R.layout.header_profile, null);
    	// Added as a non-selectable header before any adapter is set, since older ListView
    	// versions reject headers added after setAdapter.
    	lv_profile_user_whichits.addHeaderView(header, null, false);
		tv_profile_location = (TextView)header.findViewById(R.id.tv_profile_location);
		tv_profile_full_name = (TextView)header.findViewById(R.id.tv_profile_name);
		tv_profile_user_name = (TextView)header.findViewById(R.id.tv_profile_username);
		iv_profile_image = (ImageView)header.findViewById(R.id.iv_profile_pic);
		iv_cover = (ImageView)header.findViewById(R.id.iv_cover);
		bt_profile_following = (TextView)header.findViewById(R.id.tv_profile_following);	
		bt_profile_followers = (TextView)header.findViewById(R.id.tv_profile_followers);	
		bt_profile_bio = (TextView)header.findViewById(R.id.tv_profile_bio);	
		bt_header_recieved = (ImageButton)header.findViewById(R.id.bt_header_recieved);
		bt_header_sent = (ImageButton)header.findViewById(R.id.bt_header_sent);
		tv_profile_whichit_num = (TextView)header.findViewById(R.id.tv_profile_whichit_num);
		tv_profile_hashtag_num = (TextView)header.findViewById(R.id.tv_profile_hashtag_num);
		tv_header_site = (ImageButton)header.findViewById(R.id.tv_header_site);
		my_profile_choose_mark = getResources().getDrawable(R.drawable.my_profile_choose_mark);
	}
	

	
	/**
	 * With no server profile yet, this shows an empty received list and a header built from the
	 * cached preferences, so the screen has content before the network replies. In both cases it
	 * clears refresh_profile and starts a fetch.
	 */
	private void fillHeaderAndRefreshData()  {
		
		if (profile == null)
		{
			Whichit [] which = new Whichit[0];
			setRecievedList(which); //start with an empty received list
			// enter data from local 
			profile_header.FullName = prefs.getString("com.whichit.user.FullName","");
			profile_header.UserName = prefs.getString("com.whichit.user.UserName","");
			profile_header.SmallProfilePictureUrl = prefs.getString("com.whichit.user.SmallProfilePictureUrl","");
			profile_header.ProfilePictureUrl = prefs.getString("com.whichit.user.ProfilePictureUrl","");
			profile_header.AndroidCoverPhotoUrl = prefs.getString("com.whichit.user.ProfileCoverUrl","");
			profile_header.Website = prefs.getString("com.whichit.user.Website","");
			profile_header.Bio = prefs.getString("com.whichit.user.Bio","");
			profile_header.NumOfFollowers = prefs.getInt("com.whichit.user.NumOfFollowers",0);
			profile_header.NumOfFollowing = prefs.getInt("com.whichit.user.NumOfFollowing",0);
			profile_header.Location = prefs.getString("com.whichit.user.Location","");
			profile_header.NumOfHashTags = prefs.getInt("com.whichit.user.NumOfHashTags",0);
			profile_header.NumOfSent = prefs.getInt("com.whichit.user.NumOfSent",0);
			profile_header.NumOfReceived = prefs.getInt("com.whichit.user.NumOfReceived",0);
			// setDataOnViews also writes these same values back to the preferences.
			setDataOnViews(profile_header);
			
		}
    	// Cleared before the fetch starts, so a following onResume does not fetch again for the
    	// same request.
    	application.refresh_profile = false;
		getMyWhichits();
	}


	/**
	 * Asks for the signed-in user's own profile, so UserIDToPerformActionOn equals UserID. The
	 * reply also carries the Sent and Received lists that SendRunnable uses.
	 */
	private void getMyWhichits() {
		GetProfileObj get_profile_obj = new GetProfileObj();
		get_profile_obj.UserID = prefs.getString("com.whichit.UserID", "");
		get_profile_obj.Token = prefs.getString("com.whichit.Token", "");
		get_profile_obj.UserIDToPerformActionOn = get_profile_obj.UserID;
		threadGetProfile(get_profile_obj);
	}
	
    /**
     * Each call copies the array into a new ArrayList, wraps it in a fresh adapter and sets that
     * adapter on the list. The field then points at the adapter that the scroll listener and
     * WhichitRunnable add to.
     */
    private void setSentList(Whichit[] sent) {
		ArrayList<Whichit> sent_arraylist = new ArrayList<Whichit>(Arrays.asList(sent));
		profile_sent_adapter = new ProfileSentAdapter(getActivity(), R.layout.row_profile_sent_listview, sent_arraylist, new itemClickListner());
		lv_profile_user_whichits.setAdapter(profile_sent_adapter);
	}
    
	private void setRecievedList(Whichit[] received) {
		// fill adapter with list
		 ArrayList<Whichit> received_arraylist = new ArrayList<Whichit>(Arrays.asList(received));
		profile_received_adapter = new ProfileRecievedAdapter(getActivity(), R.layout.row_profile_recieved_listview, received_arraylist, new itemClickListner());
		lv_profile_user_whichits.setAdapter(profile_received_adapter);
	}

	
	/**
	 * Draws a profile into the header, then saves each shown field to the preferences, which are
	 * the cache fillHeaderAndRefreshData reads next time. Both pictures come from the cached keys
	 * rather than from result, and an empty small-picture key shows the default avatar.
	 */
	private void setDataOnViews(ProfileRecieved result) {
	 
     	UrlToView url_to_view = new UrlToView(getActivity());
	    if(prefs.getString("com.whichit.user.SmallProfilePictureUrl","").length() > 0)
	    	url_to_view.setImageOnImageView(prefs.getString("com.whichit.user.SmallProfilePictureUrl",""), iv_profile_image, false);    	
	    else{
	    	iv_profile_image.setImageResource(R.drawable.profile_avatar);
	    }
	    
	    if(prefs.getString("com.whichit.user.ProfileCoverUrl","").length() > 0){
	    	application.picasso.load(prefs.getString("com.whichit.user.ProfileCoverUrl","")).into(iv_cover);
	    }
	   
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The cover height follows the screen width: a 1080-pixel-wide screen gets 1080 times
        // Constant.COVER_RATIO, truncated to an int.
        iv_cover.getLayoutParams().height = (int) (displaymetrics.widthPixels *Constant.COVER_RATIO);

		bt_profile_following.setText(result.NumOfFollowing + "\n" + getString(R.string.following));
		bt_profile_followers.setText(result.NumOfFollowers + "\n" + getString(R.string.followers));
		bt_profile_bio.setText(result.Bio);
		//Bio
		if (result.Bio == null || result.Bio.length() == 0)
		{
			bt_profile_bio.setText(getString(R.string.tell_the_world_about_your_self));
			bt_profile_bio.setOnClickListener(bioOnClickListener);
			bt_profile_bio.setBackgroundResource(R.drawable.custom_transperent_tap);
		}
		
		tv_profile_full_name.setText(result.FullName);
		tv_profile_user_name.setText("@"+result.UserName);
		tv_profile_location.setText(result.Location);
		
		tv_profile_whichit_num.setText(result.NumOfSent + "\nwhichits");
		tv_profile_hashtag_num.setText(result.NumOfHashTags + "\n#");
		if (result.Website == null || result.Website.isEmpty())
			tv_header_site.setVisibility(View.INVISIBLE);
		else
			tv_header_site.setVisibility(View.VISIBLE);
		// the site button opens the site shown
		profile_header.Website = result.Website;

        // Tags crash reports with the user name being shown.
        Crashlytics.setUserName(result.UserName);

	    // Each value is committed in its own edit, so the cache is written synchronously, one key
	    // at a time.
	    prefs.edit().putString("com.whichit.user.FullName",result.FullName).commit();
		prefs.edit().putString("com.whichit.user.UserName",result.UserName).commit();
		prefs.edit().putString("com.whichit.user.ProfilePictureUrl",result.ProfilePictureUrl).commit();
		prefs.edit().putString("com.whichit.user.SmallProfilePictureUrl",result.SmallProfilePictureUrl).commit();
		prefs.edit().putString("com.whichit.user.ProfileCoverUrl",result.AndroidCoverPhotoUrl).commit();
		prefs.edit().putString("com.whichit.user.Bio",result.Bio).commit();
		prefs.edit().putString("com.whichit.user.Website",result.Website).commit();
		prefs.edit().putInt("com.whichit.user.NumOfFollowers",result.NumOfFollowers).commit();
		prefs.edit().putInt("com.whichit.user.NumOfFollowing",result.NumOfFollowing).commit();
		prefs.edit().putString("com.whichit.user.Location",result.Location).commit();
		prefs.edit().putInt("com.whichit.user.NumOfSent",result.NumOfSent).commit();
		prefs.edit().putInt("com.whichit.user.NumOfReceived",result.NumOfReceived).commit();
		prefs.edit().putInt("com.whichit.user.NumOfHashTags",result.NumOfHashTags).commit();

	}	
	
	
	/**
	 * Shows the refresh spinner and fetches on a new thread. The reply is stored in the shared
	 * profile field before SendRunnable is posted, and SendRunnable reads that field back on
	 * myHandler's thread.
	 */
	private void threadGetProfile(final GetProfileObj obj) {
		lv_profile_user_whichits.setRefreshing();
		
        Thread thread = new Thread(){
            @Override
            public void run() {
            	profile = server.getUserProfile(obj);
				myHandler.post(new SendRunnable());
            }
        };
        thread.start();
	}
	
	/**
	 * Applies the profile reply on the handler's thread: on Success it redraws the header and the
	 * shown tab, and it ends the refresh spinner.
	 */
	class SendRunnable implements Runnable {
		public void run() {
			
			// A null or non-Success reply ends the refresh and leaves the views as they are; a pull
			// asks again.
			if (profile == null || profile.Result == null )
			{
				if (!boollean_once)
				{
					//no internet
				}
				lv_profile_user_whichits.onRefreshComplete();
			}
			else if (profile.Result.equals("Success"))
			{
				// The reply may arrive after the fragment has left its activity; with no activity,
				// the view update is skipped.
				if (getActivity() != null)
				{
					SharedPreferences prefs = getActivity().getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
					// Written before setDataOnViews because that method reads the avatar URL from
					// the preferences, not from the reply.
					prefs.edit().putString("com.whichit.user.SmallProfilePictureUrl",profile.SmallProfilePictureUrl).commit();
					setDataOnViews(profile);
					// Only the tab being shown is refilled; if its list is null, the current
					// adapter stays as it is.
					if (sent_or_received == 0 )
					{
						if (profile.Sent != null)
							setSentList(profile.Sent);
					}
					else
					{
						if (profile.Received != null)
							setRecievedList(profile.Received); 
					}
					lv_profile_user_whichits.onRefreshComplete();
				}
			}
			else
			{
				lv_profile_user_whichits.onRefreshComplete();
			}
			// Set after any reply, whether it succeeded or not.
			boollean_once = true;
		}
	};


	
	/**
	 * Fetches one page on a new thread and hands the reply, together with the requesting tab's
	 * type, to WhichitRunnable through myHandler.
	 */
	private void threadAddNewWhichits(final GetWhichitsListForUser get_whichits_list_user, final int type) {
		
        Thread thread = new Thread(){
            @Override
            public void run() {
            	System.gc(); 
            	WhichitsForUser result = server.getWhichitsListForUser(get_whichits_list_user);
				myHandler.post(new WhichitRunnable(result, type));
            }
        };
        thread.start();
	}
	
	/**
	 * Appends a page to the adapter of the tab that asked: type 1 is received and 0 is sent. Only
	 * a non-empty Success page clears lock_server_request; an empty Success page marks the end of
	 * the list.
	 */
	class WhichitRunnable implements Runnable {
		
		private WhichitsForUser whichits_recieved;
		private int type;
		
		public WhichitRunnable(WhichitsForUser result,int type) {
			this.type = type;
			this.whichits_recieved = result;
		}

		public void run() {
			
			if (whichits_recieved != null && whichits_recieved.Result != null )
			{
				if (whichits_recieved.Result.equals("Success"))
				{
					if (whichits_recieved.WhichitsForUser != null && whichits_recieved.WhichitsForUser.length > 0)
					{
						lv_profile_user_whichits.removeFooterView(footerView);
						int whichits_recieved_length = whichits_recieved.WhichitsForUser.length;
						for (int i = 0 ; i <whichits_recieved_length;i++)
						{
							if (type == 1)
							{
								profile_received_adapter.add(whichits_recieved.WhichitsForUser[i]);
								profile_received_adapter.notifyDataSetChanged();
							}
							else if (type == 0)
							{
								profile_sent_adapter.add(whichits_recieved.WhichitsForUser[i]);
								profile_sent_adapter.notifyDataSetChanged();
							}
						}
						lock_server_request = false;
					}
					else //no more whichits in list
					{
						lv_profile_user_whichits.removeFooterView(footerView);
					}
				}
				else
				{
					// A failed or null page reply ends the paging like an empty page: the lock
					// stays set until a tab switch.
					lv_profile_user_whichits.removeFooterView(footerView);
				}
			}
			else
			{
				lv_profile_user_whichits.removeFooterView(footerView);
			}
		}
	};


	/**
	 * Sends the delete through the Retrofit service rather than a thread. On a Success reply it
	 * shows a toast and fetches the profile again, and that reply redraws the list and ends the
	 * refresh started here.
	 */
	private void threadDeletePost(DefaultSend obj) {
		
		lv_profile_user_whichits.setRefreshing();
		
		ServerAPI.getInstance().whichitService.deleteWhichit(obj,new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {
            	if (defaultResult != null && defaultResult.Result.equals("Success"))
    			{
            		   Toast.makeText(getActivity(), getString(R.string.whichit_deleted), Toast.LENGTH_LONG).show();
					   getMyWhichits();
    			}
            }

			@Override
			public void failure(RetrofitError error) {
			}
        });
	}

}
