/*
 * Gson model for one user search hit; InstagramApp reads only its id.
 */
package com.minodex.instagram.objects;

public class InstagramUserSearchItem{
    public String username;
    public String bio;
    public String website;
    public String profile_picture;
    public String full_name;
    public String id;
}
