/*
 * Shows one tab of friends or recent contacts, chosen by the "TYPE" argument. The list starts as
 * the application's shared friends or recents list. Unless the fragment is restoring with data,
 * that list is cleared and refilled later from a DataRecivedEvent with request id "CONTACTS",
 * handled on a background thread. That handler then posts a ContactsUIUpdateEvent, and the main
 * thread rebuilds the adapter. Taps toggle the selected flag and post ContactStateChangedEvent
 * tagged with TAG. Incoming events from other senders, and ContactUnselectedEvent, update matching
 * rows. Pause and stop write the list back to the shared data.
 */
package com.minodex.contacts;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Recieve.FriendsAndRecentsResult;
import com.minodex.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactUsersFragment extends Fragment implements TextWatcher{

	/**
	 * Marks events posted by this class, so onEvent(ContactStateChangedEvent) skips them instead
	 * of applying its own change again.
	 */
	private static final String TAG = "CONTACTS_FRIENDS";
	private TextView tv_empty_state, tv_select_all,tv_selected;
	private CheckBox cb_selected;
	/**
	 * Static, so all instances share one select-all state. It is flipped by each tap on the
	 * header.
	 */
	public static boolean all_selected = false;
	private String type;
	private LinearLayout ll_contact_row;
	private ListView lv_contacts ;
	private FragmentActivity mActivity; 
	private ProgressBar iv_loader;
	private View header;
	private EditText et_search_box;
	/**
	 * Read from the IS_RESTORE argument. It decides in onCreateView whether the shared list is
	 * reused or cleared.
	 */
	private boolean getSavedData;

	/**
	 * Replaced as a whole when server data arrives. The adapter is only rebuilt over the new list
	 * in updateUIAfterListRecived.
	 */
	ArrayList<Contact> mContacts ;
	private ContactFriendAdapter contacts_adapter;
	
	@Override
	public void onResume() {
		try {
			// onCreate has already registered this fragment, so registering again here raises an
			// exception; the catch absorbs it.
			EventBus.getDefault().register(this,1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity.getApplicationContext()).appData;  
		
		// Stores the list back so a later onCreateView with the restore flag can show it without a
		// new fetch.
		if(isFriendsFragment())
			data.friends = mContacts;
		else
			data.recents = mContacts;
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ApplicationHolder.ApplicationData data = ((ApplicationHolder) mActivity.getApplicationContext()).appData;  
		
		if(isFriendsFragment())
			data.friends = mContacts;
		else
			data.recents = mContacts;
		
		super.onStop();
	}
	
	private boolean isFriendsFragment() {
		// Uses contains, so any type string holding "FRIENDS" counts as the friends tab.
		return type.contains("FRIENDS");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this.getActivity();
		type = getArguments().getString("TYPE");
		// The key matches the one the activity writes into each fragment's arguments.
		getSavedData = getArguments().getBoolean(IS_RESTORE_EXTRA);
		
		try {
			// Registering here, at priority 1, lets the fragment receive the data result even
			// before it is first resumed.
			EventBus.getDefault().register(this,1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onEvent(ContactUnselectedEvent event) {
		// A result of -1 means the contact is not in this tab's list, and nothing changes.
		int position = mContacts.indexOf(event.contact);
		if(position != -1) {
			mContacts.get(position).selected = false;
			contacts_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs off the main thread, so it only swaps the mContacts reference. All view work waits for
	 * ContactsUIUpdateEvent on the main thread.
	 */
	public void onEventBackgroundThread(DataRecivedEvent event) {
		if(event.requestID.equalsIgnoreCase("CONTACTS")) {

			FriendsAndRecentsResult result = (FriendsAndRecentsResult) event.data;
			if(result != null){

	            // A null or empty array leaves the current list as it is. The type decides which
	            // of the two arrays is taken.
	            if(result.Friends!=null && result.Friends.length > 0 && type.contains("FRIENDS")) {
	            	ArrayList<Contact> mTempArrayList = new ArrayList<Contact>();
	            	mTempArrayList.addAll(Arrays.asList(result.Friends));
	            	mContacts = mTempArrayList;
	        	}
	            
	            if(result.Recents!=null && result.Recents.length>0 && type.contains("RECENT")) {
	            	ArrayList<Contact> mTempArrayList = new ArrayList<Contact>();
	            	mTempArrayList.addAll(Arrays.asList(result.Recents));
	            	mContacts = mTempArrayList;
	        	}
	            // Posted even when neither array was used, so the loader is still hidden and the
	            // empty state shown. Every instance receives it and keeps only the one matching
	            // its type.
	            EventBus.getDefault().post(new ContactsUIUpdateEvent(type));
			}  
		}
	}
	
	public void onEventMainThread(ContactsUIUpdateEvent event) {
		if(event.getType().equalsIgnoreCase(type))
			updateUIAfterListRecived();
	}
	
	public void onEvent(ContactStateChangedEvent event) {
		// Skips events this class posted, since the flag on that contact was already set by the
		// tap.
		if(!event.senderTag.equals(TAG)) {
			int position = mContacts.indexOf(event.contact);
			if(position != -1) {
				Contact contact = mContacts.get(position);
				// Copies the flag and redraws only when it actually differs.
				if(contact.selected != event.contact.selected) {
					contact.selected = event.contact.selected;
					contacts_adapter.notifyDataSetChanged();	
				}
			}
		}
	}
	
	private void getFriendsAndRecents() {
		
	}

	private void updateUIAfterListRecived(){
		
		// A new adapter is built each time, so it also gets a new filter over the new list.
		contacts_adapter = new ContactFriendAdapter(mActivity, R.layout.row_contacts_listview, mContacts);
		lv_contacts.setAdapter(contacts_adapter);
		contacts_adapter.notifyDataSetChanged();
		
		// The header exists only for the friends tab, and is shown only when there are contacts to
		// select.
		if(null!=header && mContacts.size() > 0)
			header.setVisibility(View.VISIBLE);
		
		iv_loader.setVisibility(View.GONE);
		lv_contacts.setVisibility(View.VISIBLE);
		
		// With no contacts, the list is hidden and the empty text shown. Otherwise the search box
		// appears.
		if(mContacts.size() == 0){
			tv_empty_state.setVisibility(View.VISIBLE);
			lv_contacts.setVisibility(View.GONE);
		} else {
			et_search_box.setVisibility(View.VISIBLE);
		}
	}

	private static final String IS_RESTORE_EXTRA = "IS_RESTORE";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//inflating the layout
		View rootView = inflater.inflate(R.layout.activity_contacts_tab, container, false);

		//finding the list view and the loader
		lv_contacts = (ListView)rootView.findViewById(R.id.lv_contacts);

		iv_loader = (ProgressBar)rootView.findViewById(R.id.progressBar);
		iv_loader.setVisibility(View.VISIBLE);

		
		
		// An exact match here, unlike the contains tests elsewhere, so only type "FRIENDS" gets
		// the select-all header.
		if("FRIENDS".equals(type)) {
			
			header = inflater.inflate(R.layout.header_contacts_selcet_all, null);
			// The header takes list position 0, which is why FriendsOnClickListener subtracts one
			// from row positions.
			lv_contacts.addHeaderView(header, null, true);
			tv_select_all = (TextView)header.findViewById(R.id.tv_select_all);
			cb_selected = (CheckBox)header.findViewById(R.id.cb_selected);
			tv_selected = (TextView)header.findViewById(R.id.tv_selected);
			ll_contact_row = (LinearLayout)header.findViewById(R.id.ll_contact_row);
			ll_contact_row.setBackgroundResource(R.drawable.custom_list_row_color); 
			
			header.setVisibility(View.GONE);
		}
		
		AdapterView.OnItemClickListener listener;
		
		if(type.contains("FRIENDS"))
			listener = new FriendsOnClickListener();
		else
			listener = new RecentOnClickListener();
		
		lv_contacts.setOnItemClickListener(listener);
		lv_contacts.setVisibility(View.GONE);

		ApplicationHolder holder = (ApplicationHolder) mActivity.getApplicationContext();
		ApplicationHolder.ApplicationData data = holder.appData;
		// Not a copy: mContacts is the shared list itself, so the clear below also empties the
		// shared friends or recents list.
		mContacts = isFriendsFragment() ? data.friends : data.recents;
		
		tv_empty_state = (TextView)rootView.findViewById(R.id.tv_empty_state);
		tv_empty_state.setText(R.string.no_friends_contacts);
		
		et_search_box = (EditText) rootView.findViewById(R.id.search_box);
		
		et_search_box.addTextChangedListener(this);
		
		// A restore with saved data redraws at once. Any other case empties the list and waits for
		// the server result.
		if(getSavedData && mContacts.size() != 0){
			updateUIAfterListRecived();	
		} else {
			mContacts.clear();
			getFriendsAndRecents();
		}
		
		return rootView;   
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The adapter stays null until the first updateUIAfterListRecived, so typing before the
		// list arrives filters nothing.
		if(null != contacts_adapter)
			contacts_adapter.getFilter().filter(s);
	}
	
	private class FriendsOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			// position 0 is the "select all" header
			if(position == 0)
			{
				all_selected = !all_selected;
				int select_all_bg_color;
				int tv_bg_color;
				if(all_selected) { 
					tv_bg_color= Color.parseColor("#1c94c7");
				} else {
					tv_bg_color = Color.parseColor("#cccccc");
				}

				select_all_bg_color = all_selected ? Color.parseColor("#1c94c7") :  Color.parseColor("#1c94c7");
				tv_selected.setBackgroundColor(tv_bg_color);
				tv_select_all.setTextColor(select_all_bg_color);

				cb_selected.setChecked(all_selected);

				// Sets every contact to the new state and posts one event per contact. For
				// example, three friends produce three events, and the selected tab adds or
				// removes each one.
				for(int i=0;i<mContacts.size();i++) {
					Contact contact=mContacts.get(i);
					contact.selected = all_selected;
					
					EventBus.getDefault().post(new ContactStateChangedEvent(contact, TAG));
				}
			}
			else
			{
				// Shifts past the header: tapping position 3 toggles mContacts index 2.
				Contact contact = mContacts.get(position-1);
				contact.selected = !contact.selected;
				EventBus.getDefault().post(new ContactStateChangedEvent(contact, TAG));
			}

			contacts_adapter.notifyDataSetChanged();

		}
	}
	
	private class RecentOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			try {
				// The recent tab has no header, so the position indexes mContacts directly. Any
				// exception, such as a bad index, is only printed.
				ContactStateChangedEvent contact_details = new ContactStateChangedEvent(mContacts.get(position), TAG);
				// The flag is flipped on the contact object the event carries, before posting, so
				// receivers read the new state.
				contact_details.contact.selected = !contact_details.contact.selected;
				EventBus.getDefault().post(contact_details);
				contacts_adapter.notifyDataSetChanged();
			} catch(Exception e) { 
				e.printStackTrace();
			}
		}

	}

}
