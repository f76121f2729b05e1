/*
 * Builds Google Places nearby-search and text-search request URLs from caller-supplied
 * coordinates, radius and filters, posts each one and turns the JSON reply into a LocationResponse
 * with Gson. Both public query methods fill a format template and pass the finished URL to
 * sendAndReceiveeJson, which returns null when any step of the request or parsing throws.
 */
package com.minodex.Utils.Location;

import android.net.Uri;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetNearbyPlacesServer {
	
	/**
	 * The base URL can be replaced through the whichit.places_url system property; the
	 * placeholders are filled in the order latitude, longitude, types, radius, key.
	 */
	String placeSearchFormat = System.getProperty("whichit.places_url", "https://maps.googleapis.com/maps/api/place") + "/nearbysearch/json?location=%s,%s&types=%s&radius=%s&sensor=false&key=%s";
	/**
	 * The placeholder order differs from the nearby template: query first, then latitude,
	 * longitude, radius, key.
	 */
	String addressSearcheFormat = System.getProperty("whichit.places_url", "https://maps.googleapis.com/maps/api/place") + "/textsearch/json?query=%s&location=%s,%s&radius=%s&sensor=true&key=%s";
	
	/**
	 * Read from the whichit.places_key system property once, when the instance is created.
	 */
	String key = System.getProperty("whichit.places_key", "YOUR_PLACES_API_KEY");
	
	//convert place json to result
	Gson gson = new Gson();
	
	public LocationResponse getNearbyPlaces(String latitude,String longtitude,String types,String radius){
		String address_nearby_places = String.format(placeSearchFormat,latitude,longtitude,types,radius,key);
		return sendAndReceiveeJson(address_nearby_places);
	}
	
	public LocationResponse getSearchPlaces(String searched_place,String latitude,String longtitude,String radius){
		//encode char ex.(space = %20)
		searched_place = Uri.encode(searched_place);
		// The query is encoded before formatting so that spaces or reserved characters in it
		// cannot break the URL structure.
		String address_searched_places = String.format(addressSearcheFormat,searched_place,latitude,longtitude,radius,key);
		return sendAndReceiveeJson(address_searched_places);
	}
	
	//send the request to location server and receive a location result json
	public LocationResponse sendAndReceiveeJson(String url){
		LocationResponse response = null;
		try{
			HttpClient http_client = new DefaultHttpClient(); //client request
			HttpPost http_post = new HttpPost(url);
			http_post.setHeader("content-type", "application/json");
			HttpResponse httpResponse = http_client.execute(http_post); //server response
			httpResponse.getStatusLine().getStatusCode(); 
			String res = EntityUtils.toString(httpResponse.getEntity());
			// Gson matches JSON keys to LocationResponse field names, so the results array becomes
			// PlacesResult objects.
			response =  gson.fromJson(res, LocationResponse.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Stays null if creating the client, executing, reading or parsing throws, so callers must
		// check for null.
		return response;
	}

}
