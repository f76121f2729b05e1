/*
 * Feed request with credentials, a last whichit id, a count, a filter string and a hashtag.
 */
package com.minodex.Server.Send;

public class GetWhichitsObj

{
    public String UserID;
    public String Token;
    public String LastWhichitID;
    public int NumOfWhichits;
    public String Filter;
    public String HashTag;
}
