/*
 * Serializable user profile carried with whichits and comments: ids, names, phone, picture and
 * cover urls, website, location, bio, an int relationship code and follower and following counts.
 */
package com.minodex.Server.Recieve.Whichit;

import java.io.Serializable;

public class Creator implements Serializable

{
    public String UserID;
    public String PhoneNumber;
    public String FullName;
    public String UserName;
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public String AndroidCoverPhotoUrl;
    public String Website;
    public String Location;
    public String Bio;
    public int StatusBetweenUsers;
    public int NumOfFollowers;
    public int NumOfFollowing;
}
