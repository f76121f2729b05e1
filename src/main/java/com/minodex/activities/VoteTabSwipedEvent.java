/*
 * Empty marker event posted when the votes pager scrolls.
 */
package com.minodex.activities;

public class VoteTabSwipedEvent {

    public VoteTabSwipedEvent() {
    }
}
