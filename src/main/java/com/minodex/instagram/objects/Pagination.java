/*
 * Gson model for paging data; InstagramApp keeps only next_url, for the following page.
 */
package com.minodex.instagram.objects;

public class Pagination{
    public String deprecation_warning;
    public String next_max_id;
    public String next_max_tag_id;
    public String next_min_id;
    public String next_url;
    public String min_tag_id;
}
