/*
 * Event carrying a contact removed from the selected list.
 */
package com.minodex.contacts;

public class ContactUnselectedEvent {
	public Contact contact;
	
	public ContactUnselectedEvent(Contact contact) {
		this.contact=contact;
	}

}
