/*
 * Shows contacts as list rows with name, phone, avatar and a selected state, and filters them by
 * name. The one list given to the constructor is handed to the base adapter, read by getView by
 * position, and passed to the filter, which calls back into filter() for each contact.
 */
package com.minodex.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Utils.UrlToView;
import com.minodex.adapters.GenericFilter;

import java.util.ArrayList;

public class ContactFriendAdapter extends ArrayAdapter<Contact> implements GenericFilter.IFilterable<Contact> {
	
	Context context; 
	int layoutResourceId;    
	private ArrayList<Contact> contacts ;
	private GenericFilter<Contact> filter;
	    
	public ContactFriendAdapter(Context context, int layoutResourceId, ArrayList<Contact> contacts) {
	    super(context, layoutResourceId, contacts);
	    this.layoutResourceId = layoutResourceId;
	    this.context = context;
	    this.contacts = contacts ;
	}

	@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A new row is inflated on every call and convertView is ignored, so no row is reused;
	        // attachToRoot is false because the list view adds the row itself.
	        View row_view = inflater.inflate(layoutResourceId, parent, false);
	        
	        LinearLayout ll_contact_row =  (LinearLayout)row_view.findViewById(R.id.ll_contact_row);
	        
	        TextView tv_contact_name = (TextView)row_view.findViewById(R.id.tv_contact_name);
	        TextView tv_contact_phone = (TextView)row_view.findViewById(R.id.tv_contact_phone);
	        ImageView iv_contact_icon = (ImageView)row_view.findViewById(R.id.iv_contact_icon);
	        CheckBox cb_selected = (CheckBox)row_view.findViewById(R.id.cb_selected);
	        TextView tv_selected = (TextView)row_view.findViewById(R.id.tx_selected);
	        
	        ll_contact_row.setBackgroundResource(R.drawable.custom_list_row_color);
	        // The selected flag sets both the label background and the checkbox, and each branch
	        // sets both, so a row never keeps a stale state.
	        if(contacts.get(position).selected){
        		tv_selected.setBackgroundResource(R.color.new_following);
		        cb_selected.setChecked(true);
        	}else {
        		tv_selected.setBackgroundResource(R.color.new_font_whichit);
        		cb_selected.setChecked(false);
        	}
	        		        
	        tv_contact_name.setText(contacts.get(position).FullName);
	        tv_contact_phone.setText(contacts.get(position).PhoneNumber);
	        // The image source depends on the URL text: null gives the default avatar, text
	        // containing "https" loads through UrlToView, and text containing "content" is set as
	        // a content URI. A non-null value with neither leaves the image as inflated.
	        if(contacts.get(position).SmallProfilePictureUrl != null) {
        		if(contacts.get(position).SmallProfilePictureUrl.contains("https")){
	        		UrlToView url_Tt_view = new UrlToView(context);
					url_Tt_view.setImageOnImageView(contacts.get(position).SmallProfilePictureUrl, iv_contact_icon, true);
        		} else if(contacts.get(position).SmallProfilePictureUrl.contains("content")){
        			iv_contact_icon.setImageURI( Uri.parse(contacts.get(position).SmallProfilePictureUrl));
        		}
	        } else {
	        	iv_contact_icon.setImageResource(R.drawable.contacts_avatar);
	        }
	        
	        return row_view;  
			}

	/**
	 * Filters by name. The filter copies the list when first asked for, then refills the
	 * caller's list (through clear/add) with the matching contacts.
	 */
	@Override
	public Filter getFilter() {
		// The filter is built once and cached, so later calls return the same instance.
		if (filter == null)
			filter = new GenericFilter<Contact>(this, contacts, this);
		return filter;
	}

	@Override
	public boolean filter(Contact contact, String constraint) {
		// Only the name is lowercased, so the constraint must already be lowercase. For example,
		// "ann" matches "Anna" but "Ann" does not. A null name never matches.
		return contact.FullName != null && contact.FullName.toLowerCase().contains(constraint);
	}

}
