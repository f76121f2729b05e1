/*
 * Hosts ProfileFragment in the fl_profile container and keeps the shared
 * ApplicationHolder.refresh_profile flag set so the profile reloads. The flag is set on create and
 * on both back paths, the system key and the on-screen back button, which also share a slide-right
 * exit animation. Start and stop are reported to AnalyticTracking, and Facebook app events are
 * activated on each resume; a settings button opens ProfileEditActivity with a slide-left
 * animation.
 */
package com.minodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.R;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.NonSwipeableViewPager;

public class ProfileActivity extends FragmentActivity {


    public static String explore_filter;
    public static final int ICONS = 22;

    /**
     * Static, so its value is shared across instances and outlives any one activity.
     */
    public static int current_page = 0;

    public static NonSwipeableViewPager viewPager;
    private FragmentManager fragmentManager;
private ApplicationHolder application;

    //--------------------
    // OnCreate
    //---------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the refresh_profile flag read by the profile fragment.
        application = (ApplicationHolder) this.getApplicationContext();
        setContentView(R.layout.activity_profile_holder);
        // No pager calls the fragment's setUserVisibleHint here, so the flag makes it load on resume.
        application.refresh_profile = true;

        handleFragments(new ProfileFragment());


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the Stop report in onStop.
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
        AppEventsLogger.activateApp(this, "FACEBOOK_APP_ID");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the profile to reload the next time a profile fragment resumes.
        application.refresh_profile=true;
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //----------
    // Back button
    //------------
    public void onBack(View v) {

        // Takes a View so it can serve as a click handler, and mirrors onBackPressed so the
        // on-screen back button and the system back key behave alike.
        super.onBackPressed();
        application.refresh_profile=true;
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    public void onProfileSettings(View v) {

        Intent intent_user_profile = new Intent(this, ProfileEditActivity.class);
        startActivity(intent_user_profile);
        // Slides left on entering settings, the opposite of the slide-right used when leaving this
        // screen.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);


    }

    //Handle fragments
    private void handleFragments(Fragment fragment) {
        //Adding root fragment, first fragment to appear on this tab screen

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // replace removes any fragment already in fl_profile, and because the transaction is not
        // added to the back stack, back finishes the activity instead of popping the fragment.
        fragmentTransaction.replace(R.id.fl_profile, fragment);
        // Commit the transaction
        fragmentTransaction.commit();
    }


}
