/*
 * Whichit request plus the name of the network to share to.
 */
package com.minodex.Server.Send;

public class ShareWhichitToNetworkRequest extends DefaultSend

{
    public String NetworkName;

}
