/*
 * Lists the phone's numbered contacts in a ListView and lets the user toggle each row's selection,
 * posting every toggle on the EventBus tagged with this tab. Contacts go into the static list on
 * the first view creation while it is empty, and later views reuse it along with its flags. While
 * resumed, the fragment also clears the flag of any contact that another tab reports as
 * unselected.
 */
package com.minodex.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minodex.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The phone's contacts, read from the contacts provider. Tapping a row selects or unselects it.
 */
public class ContactFromPhoneFragment extends Fragment {

	private static final String TAG = "CONTACTS_PHONE";

	/**
	 * Static, so the list and its selection flags outlive the screen. GetContactsActivity clears
	 * it on a fresh start; while it is empty, onCreateView reads the phone book again.
	 */
	static ArrayList<Contact> mContacts = new ArrayList<Contact>();

	private FragmentActivity mActivity;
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
		ListView lv_contacts = (ListView) rootView.findViewById(R.id.lv_contacts_phone);

		// A phone book with no numbers leaves the list empty, so it is queried again on every view
		// creation.
		if (mContacts.size() == 0)
			readPhoneContacts();

		contacts_adapter = new ContactFriendAdapter(mActivity, R.layout.row_contacts_listview, mContacts);
		lv_contacts.setAdapter(contacts_adapter);

		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// No header views are added, so the click position is used directly as the list
				// index.
				Contact contact = mContacts.get(position);
				contact.selected = !contact.selected;
				// TAG lets subscribers tell that this change came from the phone tab.
				EventBus.getDefault().post(new ContactStateChangedEvent(contact, TAG));
				contacts_adapter.notifyDataSetChanged();
			}
		});

		return rootView;
	}

	private void readPhoneContacts() {
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI };
		// Phone rows are one per number, so a contact with two numbers becomes two entries,
		// ordered by name.
		Cursor cursor = mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (cursor == null)
			return;
		try {
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				// Column indexes 0 to 2 follow the projection's order.
				contact.FullName = cursor.getString(0);
				contact.PhoneNumber = cursor.getString(1);
				contact.SmallProfilePictureUrl = cursor.getString(2);
				mContacts.add(contact);
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onResume() {
		// Priority 1 is a greenrobot EventBus delivery priority. Events posted while the fragment
		// is paused are not received.
		EventBus.getDefault().register(this, 1);
		super.onResume();
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * A contact dropped in the selected tab is unchecked here too.
	 */
	public void onEvent(ContactUnselectedEvent event) {
		int position = mContacts.indexOf(event.contact);
		// onCreateView runs before onResume, so contacts_adapter is set whenever this is reached.
		if (position != -1) {
			mContacts.get(position).selected = false;
			contacts_adapter.notifyDataSetChanged();
		}
	}
}
