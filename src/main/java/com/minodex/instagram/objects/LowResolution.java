/*
 * Gson model for a low-resolution image or video: URL and pixel size.
 */
package com.minodex.instagram.objects;

public class LowResolution{
    public String url;
    public int width;
    public int height;
}
