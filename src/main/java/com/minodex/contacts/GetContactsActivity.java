/*
 * Hosts the four contact tabs in a ViewPager: selected, recent, friends and phone contacts. On a
 * fresh start, meaning no IS_RESTORE extra, it clears the shared selection and the phone contacts
 * list, then posts GetFriendsAndRecentsEvent to fetch friends and recents. A restore keeps both
 * lists as they are. A copy of the selection is taken at start. Back puts that copy back and
 * cancels, while confirm returns RESULT_OK and leaves the edited selection in place. The confirm
 * button is enabled by the first selection event received while the activity is resumed.
 */
package com.minodex.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Events.GetFriendsAndRecentsEvent;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class GetContactsActivity extends FragmentActivity {
    
	/**
     * The {@link FragmentPagerAdapter} that will provide
     * fragments for each of the sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    Context context;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    
    ViewPager mViewPager;
    ContactUsersFragment friendsFragment;
    ContactRecentFragment recentFragment;
    ContactFromPhoneFragment phoneContactsFragment;
    public ArrayList<Contact> selectedContacts ;
    private PagerTabStrip tabStrip;
    ImageButton addContactImageButton;
    /**
     * A snapshot of the selection as it stood after onCreate's clearing. onBackPressed restores
     * it.
     */
    private ArrayList<Contact> savedList;

    ArrayList<Fragment> fragments;
    private static final String IS_RESTORE_EXTRA = "IS_RESTORE";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_contacts);
        
        Intent intent = getIntent();
        boolean doRestore = intent.getBooleanExtra(IS_RESTORE_EXTRA, false);
        
        context = this;
        
		ApplicationHolder.ApplicationData data = ((ApplicationHolder) context.getApplicationContext()).appData;
		// Not a copy: clearing it below also empties the application's shared selection.
		selectedContacts = data.selectedContacts;
		
		if(!doRestore){
	        // Empties the static contact list of ContactFromPhoneFragment when one exists, so a
	        // fresh start shows no earlier phone selections.
	        if(ContactFromPhoneFragment.mContacts != null) {
	        	ContactFromPhoneFragment.mContacts.clear();
	        }
			selectedContacts.clear();
		}
		// A restore that arrives with two selected contacts keeps those two here, so pressing back
		// returns exactly them.
		savedList = new ArrayList<Contact>(selectedContacts);
        
        // The fragments are built first and the pager adapter next, because setupViewPager hands
        // that adapter to the ViewPager and getItem reads the fragments list.
        setupFragments(doRestore);
        
        // Create the adapter that will return a fragment for each section
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
      setupViewPager();
        
        addContactImageButton = (ImageButton)findViewById(R.id.ib_contacts_confirm);
        // Disabled until a ContactUnselectedEvent or ContactStateChangedEvent arrives.
        addContactImageButton.setEnabled(false);
        
        // Only fresh starts fetch. ContactUsersFragment acts only on results whose request id is
        // "CONTACTS". Posted once the pager has laid out its tabs, so their fragments are
        // registered when the answer comes.
        if (!doRestore)
        	mViewPager.post(new Runnable() {
        		@Override
        		public void run() {
        			EventBus.getDefault().post(new GetFriendsAndRecentsEvent(' ', "CONTACTS"));
        		}
        	});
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
    
    private void setupViewPager() {
    	 tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
    	 tabStrip.setTabIndicatorColorResource(R.color.new_following);
    	 tabStrip.setDrawFullUnderline(true);
    	 ((TextView) tabStrip.getChildAt(1)).setTextColor(getResources().getColor(R.color.new_following));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 6 is above the four tabs, so every tab fragment stays alive and keeps
        // receiving events while off screen.
        mViewPager.setOffscreenPageLimit(6);
        // Opens on index 1, the recent tab.
        mViewPager.setCurrentItem(1);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String name = "";
                // The names follow the tab order from setupFragments. Any position outside 0 to 3
                // sends the label with an empty name.
                switch (position){
                    case 0:
                        name = "Selected";
                        break;
                    case 1:
                        name = "Recent";
                        break;
                    case 2:
                        name = "Friends";
                        break;
                    case 3:
                        name = "Contacts";
                        break;
                }
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Add Contacts " + name, null);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        
    }
    
    public void onEvent(ContactUnselectedEvent event) {
    	updateAddContactState();
    }
    
    public void onEvent(ContactStateChangedEvent event) {
    	updateAddContactState();
    }
    
    /**
     * Only ever enables the button. Toggling a contact back does not disable it again.
     */
    private void updateAddContactState() {
    	addContactImageButton.setEnabled(true);
    }
    
    @Override
    protected void onResume() {   	
    	// Registered at the default priority, so fragments registered at priority 1 handle each
    	// event first.
    	EventBus.getDefault().register(this);
    	super.onResume();
    }

    /**
     * Goes through onBackPressed, so this path also restores the snapshot and cancels.
     */
    public void onBack(View v) {
    	onBackPressed();
    }
    @Override
    protected void onPause() {
    	EventBus.getDefault().unregister(this);
    	super.onPause();
    }

    private void setupFragments(boolean doRestore) {
    	fragments = new ArrayList<Fragment>();
    	// The order of this list fixes tab positions 0 to 3, which getPageTitle and the
    	// page-change names rely on.
    	fragments.add(new ContactSelectedFragmemt());
        
    	Bundle bundle=new Bundle();  
    	// Only the recent and friends tabs get TYPE and the restore flag. The selected and phone
    	// tabs get no arguments.
    	bundle.putString("TYPE", "RECENT"); 
    	bundle.putBoolean(IS_RESTORE_EXTRA, doRestore);
    	recentFragment = new ContactRecentFragment();  
    	recentFragment.setArguments(bundle);
    	fragments.add(recentFragment);
    	
    	bundle=new Bundle();  
    	bundle.putString("TYPE", "FRIENDS"); 
    	bundle.putBoolean(IS_RESTORE_EXTRA, doRestore);
    	friendsFragment = new ContactUsersFragment();  
    	friendsFragment.setArguments(bundle);
    	fragments.add(friendsFragment);

    	phoneContactsFragment = new ContactFromPhoneFragment();
    	fragments.add(phoneContactsFragment);
    	
	}

	public void onContactsConfirm(View v) {

		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Add Contacts OK", null);
		// Returns an empty result intent. The chosen contacts stay in the application's shared
		// selectedContacts.
		Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

	@Override  
	public void onBackPressed() {
		ApplicationHolder.ApplicationData data = ((ApplicationHolder) context.getApplicationContext()).appData;
		// Puts the snapshot back, dropping every change made on this screen.
		data.selectedContacts = savedList;
		setResult(RESULT_CANCELED);
		finish();
	}  

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Pager adapter serving the selected, recent, friends and phone contacts tabs.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance for each position rather than creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            String text=null;
            switch (position) {
                case 0:
                        text = getString(R.string.title_tab_selected);
                    break;
                case 1:
                    text = getString(R.string.title_tab_recent);
                    break;
                case 2:
                    text = getString(R.string.title_tab_friends);
                    break;
                case 3:
                	text = getString(R.string.title_tab_contacts);
                	break;
            }
            
            // Null for any position beyond 3.
            return text;
        }
    }

}
