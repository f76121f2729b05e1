/*
 * Copies a user's profile fields into the static UserActivity.user_header object, which other code
 * can read as shared state. Each constructor performs the whole copy as it runs, so creating an
 * instance is the action itself. One constructor takes a Creator and the other a UserBasicInfo,
 * and both copy the same set of fields.
 */
package com.minodex.Utils;

import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.Recieve.Whichit.Creator;
import com.minodex.activities.UserActivity;

public class FillUserHeader {

    private UserBasicInfo userBasicInfo;
    private Creator creator;

    /**
     * Overwrites every copied field of the shared header, replacing the previous user's values;
     * user_header must already exist, and a null creator throws.
     */
    public FillUserHeader(Creator creator){
        this.creator = creator;
        UserActivity.user_header.SmallProfilePictureUrl = creator.SmallProfilePictureUrl;
        UserActivity.user_header.ProfilePictureUrl =creator.ProfilePictureUrl;
        UserActivity.user_header.FullName =creator.FullName;
        UserActivity.user_header.UserName = creator.UserName;
        UserActivity.user_header.AndroidCoverPhotoUrl = creator.AndroidCoverPhotoUrl;
        UserActivity.user_header.Bio =creator.Bio;
        UserActivity.user_header.Location = creator.Location;
        UserActivity.user_header.Website = creator.Website;
        UserActivity.user_header.NumOfFollowers = creator.NumOfFollowers;
        UserActivity.user_header.NumOfFollowing =creator.NumOfFollowing;
        UserActivity.user_header.StatusBetweenUsers = creator.StatusBetweenUsers;
        UserActivity.user_header.UserName = creator.UserName;
        UserActivity.user_header.UserID =creator.UserID;
    }

    /**
     * Performs the same field-for-field copy as the Creator constructor, taking the values from a
     * UserBasicInfo instead.
     */
    public FillUserHeader(UserBasicInfo userBasicInfo){
        this.userBasicInfo = userBasicInfo;
        UserActivity.user_header.SmallProfilePictureUrl = userBasicInfo.SmallProfilePictureUrl;
        UserActivity.user_header.ProfilePictureUrl =userBasicInfo.ProfilePictureUrl;
        UserActivity.user_header.FullName =userBasicInfo.FullName;
        UserActivity.user_header.UserName = userBasicInfo.UserName;
        UserActivity.user_header.AndroidCoverPhotoUrl = userBasicInfo.AndroidCoverPhotoUrl;
        UserActivity.user_header.Bio =userBasicInfo.Bio;
        UserActivity.user_header.Location = userBasicInfo.Location;
        UserActivity.user_header.Website = userBasicInfo.Website;
        UserActivity.user_header.NumOfFollowers = userBasicInfo.NumOfFollowers;
        UserActivity.user_header.NumOfFollowing =userBasicInfo.NumOfFollowing;
        UserActivity.user_header.StatusBetweenUsers = userBasicInfo.StatusBetweenUsers;
        UserActivity.user_header.UserName = userBasicInfo.UserName;
        UserActivity.user_header.UserID =userBasicInfo.UserID;
    }




}
