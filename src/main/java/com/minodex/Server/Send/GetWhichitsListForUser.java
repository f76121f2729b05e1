/*
 * Request for a target user's whichits, with credentials, a list-type code and a last whichit id.
 */
package com.minodex.Server.Send;

public class GetWhichitsListForUser

{
    public String UserID;
    public String Token;
    public int TypeOfList;
    public String UserIDToPerformActionOn;
    public String LastWhichitID;
}
