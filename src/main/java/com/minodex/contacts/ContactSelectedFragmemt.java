/*
 * Shows the contacts currently selected, starting from a copy of the application's shared
 * selectedContacts list. Tapping a row removes it, posts a ContactUnselectedEvent so the source
 * tabs clear its flag, and writes the list back to the shared data. While resumed, it also listens
 * for ContactStateChangedEvent to add or remove contacts. The empty-state text is kept in step
 * with the list size.
 */
package com.minodex.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ContactSelectedFragmemt extends Fragment{
	
	private TextView tv_non_selected;
	private ListView lv_contacts ;
	private FragmentActivity mActivity; 
	/**
	 * Static, so every instance shares it. It is replaced with a fresh copy on each onCreateView.
	 */
	static ArrayList<Contact> mContacts = new ArrayList<Contact>();
	private ApplicationHolder.ApplicationData data;
	
	private ContactFriendAdapter contacts_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this.getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.layout_contacts_phone, container, false);
        
        lv_contacts = (ListView)rootView.findViewById(R.id.lv_contacts_phone);
        
		data = ((ApplicationHolder) mActivity.getApplicationContext()).appData;
		
		// A copy, so the shared field only changes when this list is assigned back to it. After
		// that assignment the shared field and this field are the same list.
		mContacts = new ArrayList<>(data.selectedContacts);
		
        contacts_adapter = new ContactFriendAdapter(mActivity, R.layout.row_contacts_listview, mContacts);
		lv_contacts.setAdapter(contacts_adapter);
        
        
        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// The contact is read before the removal so the event still carries it.
				ContactUnselectedEvent contact_details = new ContactUnselectedEvent(mContacts.get(position));
				mContacts.remove(contact_details.contact);
				EventBus.getDefault().post(contact_details);
				contacts_adapter.notifyDataSetChanged();
				data.selectedContacts = mContacts;
				
				// Only shows the empty text here. It is hidden again in onEvent once a contact is
				// added.
				if(mContacts.size() == 0) {
					tv_non_selected.setVisibility(View.VISIBLE);
				}
			}
		});
        
        // Assigned after the click listener is set; that is enough because the listener can only
        // run after this method returns.
        tv_non_selected = (TextView)rootView.findViewById(R.id.tv_empty_state);
        tv_non_selected.setText(R.string.no_contact_selected_message);
        
    	if(mContacts.size() == 0) {
			tv_non_selected.setVisibility(View.VISIBLE);
		}
    	
        return rootView;  
    }
	
	@Override
	public void onPause() {	
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Priority 1 puts this fragment ahead of subscribers registered at the default priority,
		// such as the activity.
		EventBus.getDefault().register(this,1);
		super.onResume();
	}
	
	public void onEvent(ContactStateChangedEvent event) {
		if(event.contact.selected) {
			// The contains check keeps a contact that is reported selected twice from being listed
			// twice.
			if(!mContacts.contains(event.contact)){
				mContacts.add(event.contact);
			}
		} else {
			mContacts.remove(event.contact);
		}
		// Publishes this fragment's own list as the shared selection, so later edits here also
		// change the shared data.
		data.selectedContacts = mContacts;
		
		if(mContacts.size() == 0) {
			tv_non_selected.setVisibility(View.VISIBLE);
		} else {
			tv_non_selected.setVisibility(View.GONE);
		}
		
		contacts_adapter.notifyDataSetChanged();
	}
	
}
