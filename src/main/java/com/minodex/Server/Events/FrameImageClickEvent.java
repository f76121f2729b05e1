/*
 * Holds one frame ID, set once by its constructor.
 */
package com.minodex.Server.Events;

public class FrameImageClickEvent {

    public String frameID;

    public FrameImageClickEvent(String frameID) {
        this.frameID = frameID;
    }
}
