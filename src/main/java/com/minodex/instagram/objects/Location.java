/*
 * Gson model for the named place and coordinates of a post.
 */
package com.minodex.instagram.objects;

public class Location{
    public double latitude;
    public String name;
    public int id;
    public double longitude;
}
