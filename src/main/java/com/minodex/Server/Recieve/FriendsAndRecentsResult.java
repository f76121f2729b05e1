/*
 * Holds a text result with arrays of friend and recent contacts.
 */
package com.minodex.Server.Recieve;

import com.minodex.contacts.Contact;

public class FriendsAndRecentsResult {
    public String Result;

    public Contact[] Friends;
    public Contact[] Recents;
}
