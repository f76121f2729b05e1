/*
 * Gson model for a post's comments: total count plus raw entries.
 */
package com.minodex.instagram.objects;

import java.util.ArrayList;

public class Comments{
    public ArrayList<Object> data;
    public int count;
}
