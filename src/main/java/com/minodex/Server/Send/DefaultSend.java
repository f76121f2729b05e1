/*
 * Base whichit request with user id, token, whichit id and status; getWhichitFromServer fills it
 * directly.
 */
package com.minodex.Server.Send;

public class DefaultSend

{
    public String UserID;
    public String Token;
    public int WhichitStatus;
    public String WhichitID;
    public DefaultSend()
    {
        WhichitStatus = 0;
    }
}
