/*
 * Credentials plus a target user id that starts as the empty string, not null.
 */
package com.minodex.Server.Send;

public class GetUserHashTags extends BasicSend

{
    public String UserIDToPerformActionOn = "";
}
