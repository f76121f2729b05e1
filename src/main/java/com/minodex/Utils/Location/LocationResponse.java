package com.minodex.Utils.Location;

//return location places to be used for list
public class LocationResponse {
	/**
	 * Field names must match the JSON keys Gson maps them from.
	 */
	public String next_page_token;
	public String[] html_attributions;
	public PlacesResult[] results;
}
