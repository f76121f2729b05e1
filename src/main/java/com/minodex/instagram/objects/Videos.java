/*
 * Gson model grouping one video post's URLs at two sizes.
 */
package com.minodex.instagram.objects;

public class Videos{
    public StandardResolution standard_resolution;
    public LowResolution low_resolution;
}
