/*
 * Adds a whichit ID to BaseEvent's request fields.
 */
package com.minodex.Server.Events;

public class GetVotesEvent extends BaseEvent {
    public String whichitID;
}
