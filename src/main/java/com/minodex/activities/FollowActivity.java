/*
 * Lists the followers, or the followed users, of one user as chosen by the launching intent.
 * onCreate finds the views and builds a request from the token and user ID saved in shared
 * preferences, plus the list type and target user ID from the extras. threadGetFollowList shows a
 * loader and makes the blocking server call on a new thread, storing the reply in status.
 * FollowRunnable then runs on the UI thread through myHandler, fills the header and list or shows
 * a network error, and hides the loader. Leaving by the back button or by onfollowBack slides the
 * screen out to the right.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.Recieve.UsersListResult;
import com.minodex.Server.Send.GetUsersListByType;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.DialogLoader;
import com.minodex.adapters.FollowAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class FollowActivity extends Activity {

    private ListView lv_follow_list;
    private ArrayList<UserBasicInfo> follow_array_list = new ArrayList<UserBasicInfo>();
    private FollowAdapter follow_adapter;
    private TextView tv_follow_header;
    private DialogLoader dialog_loader;
    private GetUsersListByType get_users_list_by_type;
    /**
     * Written by the worker thread and read by FollowRunnable after the handler post.
     */
    private UsersListResult status;
    /**
     * Created along with the activity on the UI thread, so runnables posted to it from the worker
     * thread run there.
     */
    final Handler myHandler = new Handler();
    private SharedPreferences shared_preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        shared_preferences = getSharedPreferences("com.whichit", MODE_PRIVATE);
        dialog_loader = new DialogLoader(this);
        getViewsByIds();
        getFollowList();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

    private void getFollowList() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        get_users_list_by_type = new GetUsersListByType();
        // Missing saved values fall back to empty strings.
        get_users_list_by_type.Token = shared_preferences.getString("com.whichit.Token", "");
        get_users_list_by_type.UserID = shared_preferences.getString("com.whichit.UserID", "");
        // TypeOfList is later compared with UsersListType ordinals to choose the header title.
        get_users_list_by_type.TypeOfList = extras.getInt("Follow type");
        get_users_list_by_type.UserIDToPerformActionOn = extras.getString("UserID");
        threadGetFollowList(get_users_list_by_type);
    }

    private void handleFollows(UserBasicInfo[] users_follow) {
        // Each call replaces the list and the adapter rather than updating them.
        follow_array_list = new ArrayList<UserBasicInfo>(Arrays.asList(users_follow));
        String title = "";
        // Any type other than Followers or Following leaves the title empty. Five Followers
        // entries give the followers string followed by " [5]".
        if (get_users_list_by_type.TypeOfList == Constant.UsersListType.Followers.ordinal())
            title = getString(R.string.followers);
        else if (get_users_list_by_type.TypeOfList == Constant.UsersListType.Following.ordinal())
            title = getString(R.string.following);
        tv_follow_header.setText(title + " [" + follow_array_list.size() + "]");
        follow_adapter = new FollowAdapter(this, R.layout.row_follow_listview, follow_array_list);
        lv_follow_list.setAdapter(follow_adapter);
        follow_adapter.notifyDataSetChanged();
    }

    private void getViewsByIds() {
        lv_follow_list = (ListView) findViewById(R.id.lv_follow_list);
        tv_follow_header = (TextView) findViewById(R.id.tv_follow_header);
    }

    public void onfollowBack(View view) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private void threadGetFollowList(final GetUsersListByType obj) {
        dialog_loader.showLoader();
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServerAPI s = new ServerAPI();
                // The server call blocks, which is why it runs off the UI thread; its result is
                // handed back through myHandler.
                status = s.getUsersListByType(obj);
                myHandler.post(new FollowRunnable());
            }
        };
        thread.start();
    }

    // Handles the server reply on the UI thread; any other reply than success (or none) shows the
    // network error. Either way the loader goes.
    class FollowRunnable implements Runnable {
        @Override
        public void run() {
            if (status != null && status.Result != null && status.Result.equals("Success")) {
                handleFollows(status.UsersInfo);
            } else {
                Toast.makeText(FollowActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
            dialog_loader.hideLoader();
        }
    }
}
