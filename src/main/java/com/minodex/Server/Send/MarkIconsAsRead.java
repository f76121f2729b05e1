/*
 * Whichit request plus the id of the user the action targets.
 */
package com.minodex.Server.Send;

public class MarkIconsAsRead extends DefaultSend

{
    public String UserIDToPerformActionOn;
}
