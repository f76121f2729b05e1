/*
 * Whichit request carrying a list of icon locations.
 */
package com.minodex.Server.Send;

import com.minodex.Server.SendRecieve.IconLocation;

import java.util.List;

public class SubmitIconsObject extends DefaultSend

{
    public List<IconLocation> WhichitIconsLocations;
}
