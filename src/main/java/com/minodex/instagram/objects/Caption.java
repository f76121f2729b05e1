/*
 * Gson model for a post caption: text, author and creation time.
 */
package com.minodex.instagram.objects;

public class Caption{
    public From from;
    public String created_time;
    public String text;
    public String id;
}
