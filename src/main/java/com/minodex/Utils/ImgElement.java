/*
 * Holds an image's url, base url and alt text as public fields.
 */
package com.minodex.Utils;

public class ImgElement {
    public String url;
    public String baseUrl;
    public String alt;
}
