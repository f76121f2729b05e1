/*
 * Holds one frame with its vote total, percentage, temporary-user vote count and voter list, plus
 * a local flag that starts as false.
 */
package com.minodex.Server.Recieve;

import com.minodex.Server.Recieve.Whichit.Frame;

import java.util.ArrayList;

public class FrameWithVotes {

    public int TotalVotesForFrame;
    public int FramePercentage;
    public Frame frame;
    public String FrameID;

    public int TotalVotesByTempUsers;
    public ArrayList<UserBasicInfo> UsersVotesForFrame;


    // GUI answers
    public boolean moreUsersAdded = false;
}
