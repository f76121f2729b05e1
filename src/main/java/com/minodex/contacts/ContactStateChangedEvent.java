/*
 * Event carrying a contact whose selection changed, tagged with the sender.
 */
package com.minodex.contacts;

public class ContactStateChangedEvent {
	public Contact contact;
	public String senderTag;
	
	public ContactStateChangedEvent(Contact contact, String senderTag) {
		this.contact=contact;
		this.senderTag = senderTag;
	}

}
