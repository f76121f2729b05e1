/*
 * Shows suggested users and hashtags in two lists, read from static arrays that the caller must
 * fill before starting this screen. Hashtag strings are wrapped in HashTagWithRelStatus items with
 * status 0 for their adapter. Approving returns RESULT_OK to the caller, and the back button is
 * swallowed.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.R;
import com.minodex.Server.Recieve.HashTagWithRelStatus;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Utils.WhBaseActivity;
import com.minodex.adapters.FollowAdapter;
import com.minodex.adapters.SearchHashTagAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class SuggestActivity extends WhBaseActivity {

    //Fields

    final Handler myHandler = new Handler();
    private ListView lv_suggest_users;
    private ListView lv_suggest_hashtag;

    /**
     * Both arrays must be non-null when onCreate runs; Arrays.asList and the length loop read them
     * directly.
     */
    public static UserBasicInfo[] suggest_users;
    public static String[] suggest_hashtags;

    private FollowAdapter suggest_users_adapter;
    private SearchHashTagAdapter suggest_hashtags_adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        getViewsByIds();

        handleSuggestUsers(suggest_users);
        handleSuggestHashtags(suggest_hashtags);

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
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }


    public void onInvite(View v) {

    }

    public void onHashSelected(View v) {

    }

    /**
     * The result intent carries no extras; only the OK code tells the caller that the user
     * approved.
     */
    public void onAprove(View v) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onBack(View v) {

    }


    /**
     * Leaves out super.onBackPressed, so the system back button does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    private void handleSuggestUsers(UserBasicInfo[] suggest_users) {

        // Copies the array into a new list, so the adapter does not work on the static array
        // itself.
        ArrayList<UserBasicInfo> suggest_users_array_list = new ArrayList<UserBasicInfo>(Arrays.asList(suggest_users));
        suggest_users_adapter = new FollowAdapter(this, R.layout.row_follow_listview, suggest_users_array_list);
        lv_suggest_users.setAdapter(suggest_users_adapter);
        suggest_users_adapter.notifyDataSetChanged();


    }


    private void handleSuggestHashtags(String[] suggest_hashtags) {

        ArrayList<HashTagWithRelStatus> hashTagWithRelStatus = new ArrayList<HashTagWithRelStatus>();
        for (int i = 0; i < suggest_hashtags.length; i++) {
            HashTagWithRelStatus hashTagWithRelStatus_item = new HashTagWithRelStatus();
            hashTagWithRelStatus_item.Description = suggest_hashtags[i];
            // Every suggested hashtag starts with relation status 0.
            hashTagWithRelStatus_item.StatusBetweenUserAndHashTag = 0;
            hashTagWithRelStatus.add(hashTagWithRelStatus_item);
        }

        suggest_hashtags_adapter = new SearchHashTagAdapter(this, R.layout.row_hashtag_listview, hashTagWithRelStatus);
        // The hashtag list itself is made not clickable, so only controls inside rows handle taps.
        lv_suggest_hashtag.setClickable(false);
        lv_suggest_hashtag.setAdapter(suggest_hashtags_adapter);
        suggest_hashtags_adapter.notifyDataSetChanged();


    }

    private void getViewsByIds() {
        lv_suggest_users = (ListView) findViewById(R.id.lv_suggest_users);
        lv_suggest_hashtag = (ListView) findViewById(R.id.lv_suggest_hashtag);
    }


}
