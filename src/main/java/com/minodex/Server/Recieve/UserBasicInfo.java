/*
 * Holds a user's public profile fields, relation status, follower and following lists and
 * hashtags, plus a comparator that orders users by StatusBetweenUsers.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;
import java.util.Comparator;

public class UserBasicInfo {
    public String UserID;
    public String FullName;
    public String UserName;
    public String PhoneNumber;
    public String Location;
    public String AndroidCoverPhotoUrl;
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public String Bio;
    public String Website;

    public boolean IsPrivate;

    public int StatusBetweenUsers;
    public int NumOfFollowers;
    public int NumOfFollowing;

    public ArrayList<UserBasicInfo> Following;
    public ArrayList<UserBasicInfo> Followers;

    public ArrayList<HashTagWithRelStatus> HashTags;

    /**
     * Inner rather than static, so it needs an enclosing instance to create, e.g. info.new
     * UserStatusComperor(). Sorts ascending: statuses 2, 0, 1 come out as 0, 1, 2; equal statuses
     * compare as 0 and keep their order in a stable sort such as Collections.sort.
     */
    public class UserStatusComperor implements Comparator<UserBasicInfo> {

        @Override
        public int compare(UserBasicInfo lhs, UserBasicInfo rhs) {
            int lStat = lhs.StatusBetweenUsers;
            int rStat = rhs.StatusBetweenUsers;

            if (lStat < rStat)
                return -1;
            else if (lStat == rStat)
                return 0;

            else
                return 1;
        }

        }
}
