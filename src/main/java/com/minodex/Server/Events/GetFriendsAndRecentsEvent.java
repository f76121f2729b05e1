/*
 * Adds no fields; both constructors just forward to the matching BaseEvent constructor.
 */
package com.minodex.Server.Events;

public class GetFriendsAndRecentsEvent extends BaseEvent{
    public GetFriendsAndRecentsEvent(char prefetchMode, String requestID) {
        super(prefetchMode, requestID);
    }

    public GetFriendsAndRecentsEvent() {
        super();
    }
}
