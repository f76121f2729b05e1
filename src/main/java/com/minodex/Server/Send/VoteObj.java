/*
 * Vote request naming the whichit and the chosen frame, with the voter's credentials.
 */
package com.minodex.Server.Send;

public class VoteObj

{
    public String WhichitID;
    public String FrameID;
    public String UserID;
    public String Token;
}
