/*
 * Gson model for a standard-resolution image or video: URL and pixel size.
 */
package com.minodex.instagram.objects;

public class StandardResolution{
    public String url;
    public int width;
    public int height;
}
