/*
 * Plain holder the caller fills field by field before upload; nothing here checks, converts or
 * defaults a value.
 */
package com.minodex.Server.SendRecieve;

/**
 * Body of /api/User/UploadEditProfile. Unlike ProfileHolder, VotesArePrivate is sent as 0 or 1.
 */
public class ProfileHolderUpload {

    public String UserID;
    public String Token;
    public int VotesArePrivate;
    public String Country;
    public String FullName;
    public String UserName;
    public String Website;
    public String Bio;
    public String EmailAddress;
    public String PhoneNumber;
    public String Gender;
    public String BirthDay;

    /**
     * Leaves every string null and VotesArePrivate 0 until set.
     */
    public ProfileHolderUpload() {
    }
}
