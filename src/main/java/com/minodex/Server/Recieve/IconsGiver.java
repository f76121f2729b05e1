/*
 * Holds a user's ID, small picture URL, a new-content flag, a selected frame ID and icon
 * locations.
 */
package com.minodex.Server.Recieve;

import com.minodex.Server.SendRecieve.IconLocation;

import java.util.ArrayList;

public class IconsGiver {
    public String UserID;
    public String SmallProfilePictureUrl;

    public boolean GotSomethingNew;


    public String SelectedFrameID;

    public ArrayList<IconLocation> IconsLocations;

}
