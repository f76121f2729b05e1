/*
 * Event carrying a filter string and its list of frames with votes, both set in the constructor.
 */
package com.minodex.activities;

import com.minodex.Server.Recieve.FrameWithVotes;

import java.util.ArrayList;

public class FrameVotesUpdatedEvent {
    public String filter;
    public ArrayList<FrameWithVotes> frames;

    public FrameVotesUpdatedEvent(String filter, ArrayList<FrameWithVotes> frames) {
        this.filter = filter;
        this.frames = frames;
    }
}
