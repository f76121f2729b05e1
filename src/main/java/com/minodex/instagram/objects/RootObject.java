/*
 * Gson model for a media list response: posts plus paging and status.
 */
package com.minodex.instagram.objects;

import java.util.ArrayList;

public class RootObject{
    public Pagination pagination;
    public ArrayList<PostData> data;
    public Meta meta;
}
