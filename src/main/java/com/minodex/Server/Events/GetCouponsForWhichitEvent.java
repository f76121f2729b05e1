/*
 * Adds a whichit ID to BaseEvent; its constructor leaves every field unset.
 */
package com.minodex.Server.Events;

public class GetCouponsForWhichitEvent extends BaseEvent {
    public String whichitID;

    public GetCouponsForWhichitEvent() {
    }
}
