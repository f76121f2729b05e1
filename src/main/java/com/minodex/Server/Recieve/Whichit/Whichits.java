/*
 * Feed response with a result string, the whichits as client Whichit objects, and suggested
 * hashtags and users.
 */
package com.minodex.Server.Recieve.Whichit;

import com.minodex.Server.Recieve.UserBasicInfo;

public class Whichits

{
    public String Result;
    public Whichit[] Whichits;
    public String[] SuggestedHashTags;
    public UserBasicInfo[] SuggestedUsers;
    public Whichits()
    {
    }
}
