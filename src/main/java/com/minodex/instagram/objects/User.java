/*
 * Gson model for a post's owner, as plain profile fields.
 */
package com.minodex.instagram.objects;

public class User{
    public String username;
    public String bio;
    public String website;
    public String profile_picture;
    public String full_name;
    public String id;
}
