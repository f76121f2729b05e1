/*
 * Holds one user's profile data, counts and item lists, plus helpers that choose image URLs. Each
 * helper prefers the CDN URL and falls back to the plain URL only when the CDN one is null.
 */
package com.minodex.Server.Recieve;

import com.minodex.Constant;
import com.minodex.Server.Recieve.Whichit.Whichit;

public class ProfileRecieved {

    public String Result;
    public String UserID;
    public String FullName;
    public int StatusBetweenUsers;
    public String UserName;
    public String PhoneNumber;
    public String Location;
    public String Bio;
    public String Website;
    public String Birthday;
    public String Gender;

    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;

    public String CdnProfilePictureUrl;
    public String CdnSmallProfilePictureUrl;

    public String CdnAndroidCoverPhotoUrl;
    public String AndroidCoverPhotoUrl;

    public int NumOfReceived;
    public int NumOfFollowers;
    public int NumOfFollowing;
    public int NumOfSent;

    public int NumOfHashTags;

    public int TypeOfUser;

    public Whichit[] Received;
    public Whichit[] Sent;


    /**
     * Example: size small with CdnSmallProfilePictureUrl null returns SmallProfilePictureUrl,
     * which may itself be null; any size other than large or small returns null.
     */
    public String GetProfilePicUrl (Constant.ImageSize size) {
        String returnResult = null;

        switch (size) {
            case large:
                if (CdnProfilePictureUrl != null)
                    returnResult = CdnProfilePictureUrl;
                else
                    returnResult = ProfilePictureUrl;

                break;
            case small:
                if (CdnSmallProfilePictureUrl != null)
                    returnResult = CdnSmallProfilePictureUrl;
                else
                    returnResult = SmallProfilePictureUrl;

                break;
            default:
                break;
        }

        return returnResult;
    }


    /**
     * Only null triggers the fallback: an empty CDN string is still returned.
     */
    public String GetCoverPhotoUrl () {
        String returnResult = null;

        if (CdnAndroidCoverPhotoUrl != null) {
            returnResult = CdnAndroidCoverPhotoUrl;
        }
        else {
            returnResult = AndroidCoverPhotoUrl;
        }

        return returnResult;
    }
}
