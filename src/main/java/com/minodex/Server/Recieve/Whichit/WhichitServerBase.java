/*
 * Serializable whichit record as the server sends it: creator, comments, frames, hashtags,
 * counters, caption, location, selected frame id, status, short url and privacy flag. Whichit
 * extends it, and WhichitById and SendWhichitResponse each carry one.
 */
package com.minodex.Server.Recieve.Whichit;

import java.io.Serializable;

public class WhichitServerBase implements Serializable

{

    public String WhichitID;
    public Creator Creator;
    public Comment[] Comments;
    public int TotalComments;
    public String PublishDate;
    public int TotalVoters;
    public Frame[] Frames;
    public String[] HashTags;
    public int TotalIcons;
    public String Caption;
    public String LocationName;
    public String SelectedFrameID;
    public int WhichitStatus;
    public String ShortUrl;
    /**
     * Boxed Boolean, so it can hold null as well as true and false; unboxing a null throws
     * NullPointerException.
     */
    public Boolean IsPrivateWhichit;

    /**
     * Shallow copy: Creator and the Comments, Frames and HashTags arrays are shared with the
     * source, so changing an element through either object changes both. A null argument throws
     * NullPointerException at the first field read.
     */
    public WhichitServerBase(WhichitServerBase whichit)
    {
        WhichitID = whichit.WhichitID;
        Creator = whichit.Creator;
        Comments = whichit.Comments;
        TotalComments = whichit.TotalComments;
        PublishDate = whichit.PublishDate;
        TotalVoters = whichit.TotalVoters;
        Frames = whichit.Frames;
        HashTags = whichit.HashTags;
        TotalIcons = whichit.TotalIcons;
        Caption = whichit.Caption;
        LocationName = whichit.LocationName;
        SelectedFrameID = whichit.SelectedFrameID;
        WhichitStatus = whichit.WhichitStatus;
        IsPrivateWhichit = whichit.IsPrivateWhichit;
    }

    public WhichitServerBase()
    {
    }
}
