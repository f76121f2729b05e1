/*
 * Holds a numeric result code, an error message and a list of icon givers.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;

public class GetIconsRsult {
    public int Result;
    public String ErrorMessage;

    public ArrayList<IconsGiver> IconsGaveByUser;
}
