/*
 * Gson model for an image's thumbnail: URL and pixel size.
 */
package com.minodex.instagram.objects;

public class Thumbnail{
    public String url;
    public int width;
    public int height;
}
