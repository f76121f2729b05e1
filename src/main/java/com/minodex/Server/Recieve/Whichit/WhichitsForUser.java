/*
 * Response holding a result string and the whichits listed for a user.
 */
package com.minodex.Server.Recieve.Whichit;

public class WhichitsForUser

{
    public String Result;
    public Whichit[] WhichitsForUser;

    public WhichitsForUser()
    {
    }
}
