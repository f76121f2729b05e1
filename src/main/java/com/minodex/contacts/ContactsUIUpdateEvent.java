package com.minodex.contacts;

/**
 * Posted when a contacts tab's list has arrived; only the tab of that type redraws.
 */
public class ContactsUIUpdateEvent {

	private String type;

	public ContactsUIUpdateEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
