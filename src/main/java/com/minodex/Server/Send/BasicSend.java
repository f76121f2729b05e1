/*
 * Credentials pair, token and user id, extended by the coupon, user-hashtag, pre-vote and country
 * requests.
 */
package com.minodex.Server.Send;

public class BasicSend

{
    public String Token;
    public String UserID;

    public BasicSend()
    {
    }
}
