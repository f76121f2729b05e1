package com.minodex.Server.SendRecieve;

import android.content.SharedPreferences;

import com.minodex.Constant;

/**
 * The signed-in user as the server returns it (reply of /api/User/RegisterUser and LoginUser,
 * and a coupon's Creator). SaveToPref is the only writer of the login state: the app reads it
 * back from the "com.whichit" prefs under the keys written below. Gender is
 * Constant.UserGender's ordinal, -1 when not known; TypeOfUser is Constant.UserType's ordinal.
 */
public class UserHolder {

    public String UserID;
    public String Token;
    public boolean IsUserConnected;
    public int TypeOfUser;

    public String FullName;
    public String UserName;
    public String BirthDay;
    public int Gender = -1;

    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public String CdnProfilePictureUrl;
    public String CdnSmallProfilePictureUrl;
    public String AndroidCoverPhotoUrl;
    public String CdnAndroidCoverPhotoUrl;

    public String Bio;
    public String Website;
    public String Location;

    public int NumOfFollowers;
    public int NumOfFollowing;
    public int NumOfSent;
    public int NumOfReceived;
    public int NumOfHashTags;

    /**
     * Writes the user and the login state in one commit. A null string removes its key, so
     * readers get their default.
     */
    public void SaveToPref(SharedPreferences prefs) {
        prefs.edit()
                .putString("com.whichit.UserID", UserID)
                .putString("com.whichit.Token", Token)
                .putBoolean("com.whichit.connected", IsUserConnected)
                .putInt("com.whichit.user.TypeOfUser", TypeOfUser)
                .putString("com.whichit.user.FullName", FullName)
                .putString("com.whichit.user.UserName", UserName)
                .putString("com.whichit.user.BirthDay", BirthDay)
                .putInt("com.whichit.user.Gender", Gender)
                .putString("com.whichit.user.ProfilePictureUrl", GetProfilePicUrl(Constant.ImageSize.large))
                .putString("com.whichit.user.SmallProfilePictureUrl", GetProfilePicUrl(Constant.ImageSize.small))
                .putString("com.whichit.user.ProfileCoverUrl", GetCoverPhotoUrl())
                .putString("com.whichit.user.Bio", Bio)
                .putString("com.whichit.user.Website", Website)
                .putString("com.whichit.user.Location", Location)
                .putInt("com.whichit.user.NumOfFollowers", NumOfFollowers)
                .putInt("com.whichit.user.NumOfFollowing", NumOfFollowing)
                .putInt("com.whichit.user.NumOfSent", NumOfSent)
                .putInt("com.whichit.user.NumOfReceived", NumOfReceived)
                .putInt("com.whichit.user.NumOfHashTags", NumOfHashTags)
                .commit();
    }

    /**
     * Reads back the keys SaveToPref writes (and the ones the profile screens update). Never
     * returns null; UserName and BirthDay are "" and Gender is -1 when not saved.
     */
    public static UserHolder GetUserFromPref(SharedPreferences prefs) {
        UserHolder holder = new UserHolder();
        holder.UserID = prefs.getString("com.whichit.UserID", "");
        holder.Token = prefs.getString("com.whichit.Token", "");
        holder.IsUserConnected = prefs.getBoolean("com.whichit.connected", false);
        holder.TypeOfUser = prefs.getInt("com.whichit.user.TypeOfUser", 0);
        holder.FullName = prefs.getString("com.whichit.user.FullName", "");
        holder.UserName = prefs.getString("com.whichit.user.UserName", "");
        holder.BirthDay = prefs.getString("com.whichit.user.BirthDay", "");
        holder.Gender = prefs.getInt("com.whichit.user.Gender", -1);
        holder.ProfilePictureUrl = prefs.getString("com.whichit.user.ProfilePictureUrl", "");
        holder.SmallProfilePictureUrl = prefs.getString("com.whichit.user.SmallProfilePictureUrl", "");
        holder.AndroidCoverPhotoUrl = prefs.getString("com.whichit.user.ProfileCoverUrl", "");
        holder.Bio = prefs.getString("com.whichit.user.Bio", "");
        holder.Website = prefs.getString("com.whichit.user.Website", "");
        holder.Location = prefs.getString("com.whichit.user.Location", "");
        holder.NumOfFollowers = prefs.getInt("com.whichit.user.NumOfFollowers", 0);
        holder.NumOfFollowing = prefs.getInt("com.whichit.user.NumOfFollowing", 0);
        holder.NumOfSent = prefs.getInt("com.whichit.user.NumOfSent", 0);
        holder.NumOfReceived = prefs.getInt("com.whichit.user.NumOfReceived", 0);
        holder.NumOfHashTags = prefs.getInt("com.whichit.user.NumOfHashTags", 0);
        return holder;
    }

    /**
     * As ProfileRecieved: a non-null CDN url wins, otherwise the direct one.
     */
    public String GetProfilePicUrl(Constant.ImageSize size) {
        String returnResult = null;

        switch (size) {
            case large:
                returnResult = CdnProfilePictureUrl != null ? CdnProfilePictureUrl : ProfilePictureUrl;
                break;
            case small:
                returnResult = CdnSmallProfilePictureUrl != null ? CdnSmallProfilePictureUrl : SmallProfilePictureUrl;
                break;
            default:
                break;
        }

        return returnResult;
    }

    public String GetCoverPhotoUrl() {
        return CdnAndroidCoverPhotoUrl != null ? CdnAndroidCoverPhotoUrl : AndroidCoverPhotoUrl;
    }
}
