/*
 * Credentials plus a birthday string and an int gender code.
 */
package com.minodex.Server.Send;

public class PreVoteUserDetails extends BasicSend

{
    public String Birthday;
    public int Gender;
}
