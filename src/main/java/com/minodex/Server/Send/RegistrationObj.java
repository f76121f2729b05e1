/*
 * Registration request holding credentials, profile fields, social network name, access token and
 * user id, country, city, language, phone, birthday, gender and business code. TypeOfUser is a
 * Constant.UserType enum rather than a string, so it holds one of that enum's values or null.
 */
package com.minodex.Server.Send;

import com.minodex.Constant;

public class RegistrationObj

{
    public String UserID;
    public String Token;
    public String UserName;
    public String Name;
    public String Password;
    public String EmailAddress;
    public String ProfilePictureUrl;
    public String NetworkName;
    public String NetworkAccessToken;
    public String NetworkUserID;

    public String Country;
    public String City;
    public String Language;

    public String PhoneNumber;
    public String Birthday;
    public String Gender;
    public String BusinessCode;
    public Constant.UserType TypeOfUser;
    public String Bio;
    public String Website;
}
