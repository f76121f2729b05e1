/*
 * Gson model grouping one post's image URLs at three sizes.
 */
package com.minodex.instagram.objects;

public class Images{
    public LowResolution low_resolution;
    public Thumbnail thumbnail;
    public StandardResolution standard_resolution;
}
