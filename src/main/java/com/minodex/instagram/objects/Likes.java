/*
 * Gson model for a post's likes: total count plus raw entries.
 */
package com.minodex.instagram.objects;

import java.util.ArrayList;

public class Likes{
    public ArrayList<Object> data;
    public int count;
}
