package com.minodex.contacts;

/**
 * A friend or recent contact from /api/Whichit/GetFriendsAndRecents, or a phone-book contact
 * (its picture then is a content:// uri). selected is the client-side pick flag.
 * Two contacts are equal when they have the same UserID, or, without one, the same phone number
 * and name, so the same person from two tabs' lists is one contact.
 */
public class Contact {

	public String UserID;
	public String FullName;
	public String PhoneNumber;
	public String SmallProfilePictureUrl;

	public boolean selected;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Contact))
			return false;
		Contact other = (Contact) o;
		if (UserID != null || other.UserID != null)
			return UserID != null && UserID.equals(other.UserID);
		return same(PhoneNumber, other.PhoneNumber) && same(FullName, other.FullName);
	}

	@Override
	public int hashCode() {
		if (UserID != null)
			return UserID.hashCode();
		return 31 * (PhoneNumber == null ? 0 : PhoneNumber.hashCode()) + (FullName == null ? 0 : FullName.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
