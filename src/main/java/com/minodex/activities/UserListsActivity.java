package com.minodex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Events.GetUserInfoEvent;
import com.minodex.Utils.AnalyticTracking;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows three pages, Following, Followers and Hashtags, for the user in USER_ID. The header shows
 * the current page title with its item count in brackets.
 */
public class UserListsActivity extends FragmentActivity {

    /**
     * Intent extra key for the index of the page to open first. getInt reads 0 when it is absent,
     * so the first page opens.
     */
    public static final String STRAT_TAB = "START_TAB";
    public static final String USER_ID = "USER_ID";

    private PagerTabStrip tabStrip;
    private int mStartingTab;
    private String mUserId;

    /**
     * Every fragment in fragments must implement this, because the header code casts to it. getID
     * is what matches a count event to the page on screen.
     */
    public interface IListFragment {
        int getItemCount();
        String getID();
    }

    /**
     * List order is page order: index 0 is Following, 1 is Followers and 2 is Hashtags, matching
     * the getPageTitle switch.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    private TextView tvHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lists);

        // Register for events.
        EventBus.getDefault().register(this);
        tvHeader     = (TextView) findViewById(R.id.tv_tab_description);
        // The intent must carry extras with USER_ID. The value may be of any type, since it is
        // turned into a string.
        mUserId      = getIntent().getExtras().get(USER_ID).toString();
        mStartingTab = getIntent().getExtras().getInt(STRAT_TAB);
        fragments.add(FollowingFollowersFragment.newInstance(GetUserInfoEvent.UserInfoType.Following.ordinal(), mUserId));
        fragments.add(FollowingFollowersFragment.newInstance(GetUserInfoEvent.UserInfoType.Followers.ordinal(), mUserId));
        fragments.add(FollowingFollowersFragment.newInstance(GetUserInfoEvent.UserInfoType.HashTags.ordinal(), mUserId));

        // The adapter must exist before updateDescription, which reads its page titles.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        setupViewPager();
        // Sets the header for the starting page directly. After that, onPageSelected keeps it
        // current.
        updateDescription(mStartingTab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    public void onfollowBack(View view){onBackPressed(); }
    public void onHashSelected(View view){}

    private void setupViewPager(){
        tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        tabStrip.setTabIndicatorColorResource(R.color.new_following);
        tabStrip.setDrawFullUnderline(true);
        ((TextView) tabStrip.getChildAt(1)).setTextColor(getResources().getColor(R.color.new_following));


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateDescription(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit equal to the page count keeps every page's fragment alive, so switching pages
        // never rebuilds a list.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setCurrentItem(mStartingTab);


    }

    private void updateDescription(int position) {
        // position must index fragments and be a case in getPageTitle. For example, page 1 with 12
        // items reads as the followers title followed by " [12]".
        String headerText = mSectionsPagerAdapter.getPageTitle(position).toString() + " [";
        headerText += ((IListFragment)fragments.get(position)).getItemCount() + "]";
        tvHeader.setText(headerText);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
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
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated screen's pager gives back its restored fragment: the list holds that one.
            fragments.set(position, (Fragment) super.instantiateItem(container, position));
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            String result = null;
            switch (position) {
                case 0:
                    result = getString(R.string.following);
                    break;

                case 1:
                    result = getString(R.string.followers);
                    break;

                case 2:
                    result = getString(R.string.Hashtags);
                    break;
            }
            return result;
        }
    }

    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister, as registered in onCreate: counts that come while stopped still reach the header.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handle item count change.
     */
    public void onEvent(UserListsItemCountChanged event) {
        // Check who the sender is.
        int currentItem = mViewPager.getCurrentItem();
        // The sender must implement IListFragment, or this cast throws.
        IListFragment senderFragment = (IListFragment)event.sender;
        IListFragment currentFragment = (IListFragment) fragments.get(currentItem);

        // IDs are compared ignoring case. Counts from a page that is not on screen are dropped
        // here, and updateDescription reads the count when that page is selected.
        if (senderFragment != null && currentFragment != null && senderFragment.getID().equalsIgnoreCase(currentFragment.getID())) {
            String headerText = mSectionsPagerAdapter.getPageTitle(currentItem).toString() + " [";
            headerText += event.itemCount + "]";
            tvHeader.setText(headerText);
        }
    }
}
