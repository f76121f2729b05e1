/*
 * Gson target for one place entry in a Places reply; field names must match JSON keys.
 */
package com.minodex.Utils.Location;

public class PlacesResult {
	public class Geometry{
		public class Location{
			public double lat;
			public double lng;
		}
		public Location location;
	}
	public Geometry geometry;
	public String name;
	
	public String formatted_address;
	public String vicinity;
	public String icon;
}
