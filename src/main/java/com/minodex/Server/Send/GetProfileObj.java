/*
 * Profile request carrying credentials plus the target user by id and by user name.
 */
package com.minodex.Server.Send;

public class GetProfileObj

{
    public String UserID;
    public String Token;
    public String UserIDToPerformActionOn;
    public String UserNameToPerformActionOn;
}
