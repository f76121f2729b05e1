/*
 * Gson model for a user search response: status plus matching users.
 */
package com.minodex.instagram.objects;

import java.util.ArrayList;

public class InstagramUserSearchRoot{
    public Meta meta;
    public ArrayList<InstagramUserSearchItem> data;
}
