/*
 * Push token registration with credentials; the constructor sets the int OS code to 0.
 */
package com.minodex.Server.Send;

public class PushTokenToServer

{
    public String Token;
    public String UserID;
    public String PushToken;

    public int OSName;

    public PushTokenToServer()
    {
        OSName = 0;
    }
}
