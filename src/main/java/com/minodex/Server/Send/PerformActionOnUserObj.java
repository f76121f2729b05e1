/*
 * Action request on a user or hashtag, chosen by an int action code; the target user id starts as
 * the empty string.
 */
package com.minodex.Server.Send;

public class PerformActionOnUserObj
{
    public String Token;
    public String HashTagToPerformActionOn;

    public String UserID;
    public String UserIDToPerformActionOn = "";
    public int ActionToPerform;
}
