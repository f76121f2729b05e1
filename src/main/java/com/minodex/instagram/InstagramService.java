/*
 * Retrofit interface for Instagram user search; each matching user carries an id for media
 * requests.
 */
package com.minodex.instagram;

import com.minodex.instagram.objects.InstagramUserSearchRoot;

import retrofit.http.GET;
import retrofit.http.Query;

public interface InstagramService {
	
	@GET("/users/search")
	InstagramUserSearchRoot searchUserName(@Query(value="q") String query, @Query(value="count") String count, @Query(value="access_token") String access_token);
}
