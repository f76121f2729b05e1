/*
 * Request for a list of users about a target user, chosen by an int list-type code.
 */
package com.minodex.Server.Send;

public class GetUsersListByType

{
    public String UserID;
    public String Token;
    public String UserIDToPerformActionOn;
    public int TypeOfList;
}
