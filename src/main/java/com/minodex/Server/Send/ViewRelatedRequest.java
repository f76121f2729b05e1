/*
 * Whichit request that also names a second, target whichit by id.
 */
package com.minodex.Server.Send;

public class ViewRelatedRequest extends DefaultSend

{
    public String TargetWhichitID;
}
