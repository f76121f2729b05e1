/*
 * Holds a text result plus the new user's ID and token.
 */
package com.minodex.Server.Recieve;

public class CreateUserResult {
    public String Result;
    public String UserID;
    public String Token;
}
