/*
 * Account deletion request carrying the user id, token and a reason string.
 */
package com.minodex.Server.Send;

public class DeleteAcount

{
    public String UserID;
    public String Token;
    public String Reason;


    public DeleteAcount()
    {
    }
}
