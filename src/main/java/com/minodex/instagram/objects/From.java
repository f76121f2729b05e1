/*
 * Gson model for a caption's author, as plain profile fields.
 */
package com.minodex.instagram.objects;

public class From{
    public String username;
    public String profile_picture;
    public String id;
    public String full_name;
}
