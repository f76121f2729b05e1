/*
 * Request pairing the user's id and token with an email address.
 */
package com.minodex.Server.Send;

public class EmailObj

{
    public String UserID;
    public String Token;
    public String EmailAddress;
}
