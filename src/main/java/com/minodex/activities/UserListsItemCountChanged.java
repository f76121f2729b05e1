package com.minodex.activities;

/**
 * Defines an event for the UserListsActivity
 */
public class UserListsItemCountChanged {
    public int itemCount;
    public Object sender;

    /**
     * sender is the fragment reporting the count, and itemCount is the number shown in the header
     * brackets.
     */
    public UserListsItemCountChanged(int itemCount, Object sender) {
        this.itemCount = itemCount;
        this.sender = sender;
    }
}
