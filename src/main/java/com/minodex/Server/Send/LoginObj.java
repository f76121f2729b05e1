/*
 * Login request carrying user id, token, email address and password.
 */
package com.minodex.Server.Send;

public class LoginObj

{
    public String UserID;
    public String Token;
    public String EmailAddress;
    public String Password;
}
