/*
 * Holds a text result and an array of users' basic info.
 */
package com.minodex.Server.Recieve;

public class UsersListResult {
    public String Result;

    public UserBasicInfo[] UsersInfo;
}
