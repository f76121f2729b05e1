/*
 * Holds a frame ID, a whichit ID and an Android View; it does not extend BaseEvent.
 */
package com.minodex.Server.Events;

import android.view.View;

public class VoteEvent {
    public String frameID;
    public View view;
    public String whichitID;
    public VoteEvent() {
    }

    public VoteEvent(String framID, String whichitID,View view) {
        this.frameID = framID;
        this.whichitID = whichitID;
        this.view = view;
    }
}
