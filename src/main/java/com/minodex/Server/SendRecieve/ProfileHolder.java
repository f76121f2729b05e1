package com.minodex.Server.SendRecieve;

/**
 * Reply of /api/User/DownloadEditProfile: the profile shown on the edit screen. A non-empty
 * CustomerID marks a business account.
 */
public class ProfileHolder {

    public String Result;
    public String CustomerID;
    public String FullName;
    public String UserName;
    public String Bio;
    public String EmailAddress;
    public String PhoneNumber;
    public String Website;
    public String BirthDay;
    public String Country;
    public String Gender;
    public boolean VotesArePrivate;
}
