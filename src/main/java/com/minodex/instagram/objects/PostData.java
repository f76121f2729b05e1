/*
 * Gson model for one media post in a list response: image and video URLs, caption, author, tags,
 * location, likes and comments.
 */
package com.minodex.instagram.objects;

import java.util.ArrayList;

public class PostData{
    public Object attribution;
    public Videos videos;
    public Comments comments;
    public String filter;
    public ArrayList<String> tags;
    public String type;
    public Location location;
    public String link;
    public Likes likes;
    public String created_time;
    public Images images;
    public Caption caption;
    public boolean user_has_liked;
    public String id;
    public User user;
    public ArrayList<Object> users_in_photo;
}
