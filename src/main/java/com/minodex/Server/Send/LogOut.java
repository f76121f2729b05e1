/*
 * Logout request with credentials, a push token and an int OS code, which no constructor here
 * sets.
 */
package com.minodex.Server.Send;

public class LogOut

{
    public String Token;
    public String UserID;
    public String PushToken;
    public int OSName;
}
