/*
 * Shows the votes of the app-wide current Whichit in three pager tabs: all, boys and girls.
 * onCreate maps each FrameID to its Frame, builds one FrameWithVotesFragment per tab description,
 * sets up the pager, requests the votes and may open PreVoteActivity. When the reply arrives,
 * updateTabs attaches each vote entry to its Frame and posts one FrameVotesUpdatedEvent per filter
 * key on the EventBus, so the votes reach their subscribers through the bus rather than through
 * direct calls. The activity registers on the bus in onCreate and again after a successful
 * pre-vote result, and unregisters in onStop.
 */
package com.minodex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.minodex.R;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Recieve.FrameWithVotes;
import com.minodex.Server.Recieve.GetVotesResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VotesActivity extends FragmentActivity {

    /**
     * Pairs a tab's title string resource with the type text that is passed to its fragment and
     * used in its analytics label.
     */
    private class tabDescription {

        public int stringId;
        public String type;

        public tabDescription(int stringId,String type){
            this.stringId = stringId;
            this.type = type;
        }


    }
    Whichit currentWhichit;
    GetVotesResult dataFromServer;
    ArrayList<FrameWithVotesFragment> fragments;
    /**
     * Filled once in onCreate from currentWhichit.Frames; if two frames share a FrameID, the one
     * put last wins.
     */
    HashMap<String,Frame> idToFrameMapping;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_votes);

        // The Whichit comes from application state, not from the intent. Without one the screen
        // finishes, and the return stops the loop below from dereferencing null.
        currentWhichit = ((ApplicationHolder) getApplicationContext()).appData.currentWhichit;
        idToFrameMapping = new HashMap<>();
        if (currentWhichit == null){
            finish();
            return;
        }
        for (Frame frame : currentWhichit.Frames){
            idToFrameMapping.put(frame.FrameID,frame);
        }
        // List order is page order: index 0 is ALL, 1 is BOYS and 2 is GIRLS. getPageTitle and
        // onPageSelected both index this list by pager position.
        tabsArrayList = new ArrayList<>();
       tabsArrayList.add(new tabDescription(R.string.votes_tab_all,"ALL"));
       tabsArrayList.add(new tabDescription(R.string.votes_tab_boys,"BOYS"));
       tabsArrayList.add(new tabDescription(R.string.votes_tab_girls,"GIRLS"));
        fragments = new ArrayList<>();
        for (int i = 0; i < tabsArrayList.size(); i++) {
            tabDescription tab = tabsArrayList.get(i);
            FrameWithVotesFragment fragment = FrameWithVotesFragment.newInstance(tab.type, "");
            fragments.add(fragment);
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit equal to the page count (3) keeps every page loaded, so no fragment is dropped
        // when the user swipes away from it.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This is posted on every scroll callback, so a single swipe sends many events.
                EventBus.getDefault().post(new VoteTabSwipedEvent());
            }

            @Override
            public void onPageSelected(int position) {
                // For example, selecting position 2 sends the label "Votes GIRLS".
                String tabForGA = "Votes "+tabsArrayList.get(position).type;
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", tabForGA, null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        tabStrip.setTabIndicatorColorResource(R.color.new_following);
        tabStrip.setDrawFullUnderline(true);
        ((TextView) tabStrip.getChildAt(1)).setTextColor(getResources().getColor(R.color.new_following));
        // The request goes out before the pre-vote check. If PreVoteActivity opens and returns OK,
        // a second request follows.
        getVotesFromServer();
        stratPreVoteIfNeeded();
    }

    private void getVotesFromServer() {
        DefaultSend request = new DefaultSend();
        request.WhichitID = currentWhichit.WhichitID;
        request.UserID =  ((ApplicationHolder) getApplicationContext()).getUserID();
        request.Token = ((ApplicationHolder) getApplicationContext()).getUserToken();
        // A failed request is told in a toast, and the tabs stay without data.
        ServerAPI.getInstance().whichitService.getVotesForWhichit(request, new Callback<GetVotesResult>() {
            @Override
            public void success(GetVotesResult getVotesResult, Response response) {
                updateTabs(getVotesResult);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(VotesActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void stratPreVoteIfNeeded() {
        SharedPreferences sp = getSharedPreferences("com.whichit", MODE_PRIVATE);
        UserHolder currentUser = UserHolder.GetUserFromPref(sp);
        // Opens the pre-vote screen only when TypeOfUser is 0 and either the birthday text is
        // shorter than two characters or Gender is -1 or 2. Request code 10 links its result to
        // onActivityResult.
        if ((currentUser.BirthDay.length() < 2   || currentUser.Gender == -1 || currentUser.Gender == 2) && currentUser.TypeOfUser == 0){
            Intent preVoteActivity = new Intent(this, PreVoteActivity.class);
            startActivityForResult(preVoteActivity,10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 is handled. OK registers on the bus again and refetches the votes,
        // and any other result closes the screen. EventBus throws if the activity is already
        // registered, and the catch lets the refetch still run.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                try {
                    EventBus.getDefault().register(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getVotesFromServer();
            }else
                finish();
        }
    }

    public void onEventMainThread(DataRecivedEvent event) {

    }


    /**
     * A null result is ignored. For each filter key, every entry gets its Frame from
     * idToFrameMapping before the list is posted, and an unknown FrameID gives a null frame. Keys
     * are not checked against the tab types.
     */
    private void updateTabs(GetVotesResult result) {
        dataFromServer = result;
        if (dataFromServer != null ) {
            for (String key : dataFromServer.VotesFilters.keySet()) {
                ArrayList<FrameWithVotes> frame = dataFromServer.VotesFilters.get(key);
                for (FrameWithVotes frameWithVotes : frame) {
                    frameWithVotes.frame =  idToFrameMapping.get(frameWithVotes.FrameID);
                }
                EventBus.getDefault().post(new FrameVotesUpdatedEvent(key,frame));
            }
        }
    }


    public void onBackButton(View view){
        onBackPressed();
    }
    private PagerTabStrip tabStrip;
    ViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ArrayList<tabDescription> tabsArrayList;


    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.votes, menu);
        return true;
    }

    private String mRequestID;

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from tabsArrayList while getCount uses fragments, so a new tab needs an
            // entry at the same index in both lists.
            return getString(tabsArrayList.get(position).stringId);
        }
    }
}
