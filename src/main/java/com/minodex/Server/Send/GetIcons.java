/*
 * Whichit request that also names another user by id as the target.
 */
package com.minodex.Server.Send;

public class GetIcons extends DefaultSend

{
    public String UserIDToPerformActionOn;
}
