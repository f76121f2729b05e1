/*
 * Signs a user in to Instagram and fetches pages of recent media by hashtag or by user. auhtorize
 * either reuses a token cached in shared preferences, or shows a full-screen WebView dialog whose
 * redirect AuthWebViewClient catches to store the token and report through the callback. Searches
 * build an API URL carrying the token, and getImagesByUrl fetches it on the calling thread, parses
 * the JSON with Gson and records the next page URL for getNext and gotNext. auhtorize must run
 * first, because it sets the token and the Context used to clear that token when a request fails.
 */
package com.minodex.instagram;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.minodex.instagram.objects.InstagramUserSearchRoot;
import com.minodex.instagram.objects.PostData;
import com.minodex.instagram.objects.RootObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;

public class InstagramApp {

	static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";

	static final String CALLBACK_URL = "whichit://authinstagram.com";
	/**
	 * System properties can override both endpoints; otherwise the public defaults apply.
	 */
	static final String APIURL = System.getProperty("whichit.instagram_api_url", "https://api.instagram.com/v1");
	static final String BASE_INSTAGRAM_AUTH_URL = System.getProperty("whichit.instagram_auth_url", "https://instagram.com/oauth/authorize/?client_id=");

	public String authToken = "";
	private String nextUrl = "";
	private InstagramAuthCallback callback;
	private Context context;
	private boolean onUserImages;
	private Dialog dialog;

	/**
	 * response_type=token asks for the token to come back inside the redirect URL itself, which is
	 * what AuthWebViewClient reads.
	 */
	private String authUrl = BASE_INSTAGRAM_AUTH_URL + CLIENT_ID
			+ "&redirect_uri=" + CALLBACK_URL + "&response_type=token";

	private InstagramService instagramService;
	
	public InstagramApp() {

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(APIURL).setLogLevel(LogLevel.NONE).build();

		instagramService = restAdapter.create(InstagramService.class);
	}

	public void auhtorize(Context context, InstagramAuthCallback callback) {
		
		this.callback = callback;
		this.context = context;

		SharedPreferences settings = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
		// An empty string means no token is stored.
		authToken = settings.getString("INSTA_AUTH_TOKEN", "");

		// With a cached token no dialog appears and OnSuccess runs before this method returns.
		if (!"".equals(authToken)) {

			callback.OnSuccess();

		} else {
			
			WebView webView = new WebView(context);

			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setWebViewClient(new AuthWebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(authUrl);
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The login page fills the screen.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			dialog.addContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the dialog while no token is set counts as a failed login.
					if("".equals(authToken) && InstagramApp.this.callback != null){
						InstagramApp.this.callback.OnFail();
					}
				}
			});
			
			// If show throws, the trace is printed and neither callback runs.
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reuses the URL recorded by the last fetch, so callers check gotNext first.
	 */
	public ArrayList<PostData> getNext() {
		return getImagesByUrl(nextUrl);
	}

	public ArrayList<PostData> searchImagesByTag(String tag) {

		// "@name" becomes a user search for "name", with the "@" removed.
		if(tag.startsWith("@")){
			return searchImagesForUser(tag.substring(1, tag.length()));
		}
		
		try {
			// Removes '#', '/', '.', '@' and '-', then all spaces, so "#new york" becomes
			// "newyork".
			tag = tag.replaceAll("[#\\/.@-]", "").replaceAll(" +", "");
			String encodedTag = URLEncoder.encode(tag , "UTF-8");
			
			String url = APIURL + "/tags/" + encodedTag + "/media/recent/?access_token=" + authToken;
			nextUrl = "";
			return getImagesByUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private ArrayList<PostData> searchImagesForUser(String userName) {
		
		String userId = getFirstUserForUserName(userName);
		
		if(userId != null){
			// Marks the fetch as user media, so an IOException leaves the stored token alone.
			onUserImages = true;
			String url = APIURL + "/users/" + userId + "/media/recent/?access_token=" + authToken;
			nextUrl = "";
			return getImagesByUrl(url);
			
		}
		return null;
	}

	
	private String getFirstUserForUserName( 
			String userName) {

		// Asks for a single match and takes its id, or null when the reply or its list is empty.
		InstagramUserSearchRoot userPosts = instagramService.searchUserName(
				userName, "1", authToken);

		String userId = null;
		
		if (userPosts != null && userPosts.data != null && userPosts.data.size() > 0) {
			userId = userPosts.data.get(0).id;
		} 

		return userId;
	}

	/**
	 * True whenever nextUrl is non-null, including the empty value a new search sets.
	 */
	public boolean gotNext() {
		return nextUrl != null;
	}

	/**
	 * Blocks on the network and returns null when the connection or parse yields nothing.
	 */
	private ArrayList<PostData> getImagesByUrl(String url) {

		ArrayList<PostData> listPosts = null;

		try {
			URL obj = new URL(url);

			URLConnection conn = obj.openConnection();

			InputStream is = conn.getInputStream();

			String instResponse = streamToString(is);
			
			Gson gson = new Gson();
			
			RootObject response = gson.fromJson(instResponse, RootObject.class);

			// For {"data":[...],"pagination":{"next_url":"u"}} this returns the data list and
			// stores "u" as the next page.
			listPosts = response == null ? null : response.data;
			// next_url is null when no further page exists, which makes gotNext false; so is a
			// reply with no pagination.
			nextUrl = response == null || response.pagination == null ? null : response.pagination.next_url;
			onUserImages = false;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			// A failed tag request is taken as an expired token; user media requests may fail for private accounts
			if(!onUserImages){
				// Clearing both the field and the preference makes the next auhtorize show the
				// login dialog.
				authToken = "";
				
				SharedPreferences settings = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
				settings.edit().putString("INSTA_AUTH_TOKEN", authToken).commit();
			}
			
			onUserImages = false;

		}
		return listPosts;
	}

	/**
	 * Lines are joined without separators, which leaves JSON intact; a null stream gives "".
	 */
	private String streamToString(InputStream is) throws IOException {
		String str = "";

		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				reader.close();
			} finally {
				is.close();
			}

			str = sb.toString();
		}

		return str;
	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the app's own redirect is handled; any other URL loads normally in the WebView.
			if (url.startsWith(CALLBACK_URL)) {
		
				dialog.dismiss();
				
				// An error redirect fails the login without saving anything.
				if(url.contains("error") && callback != null){
					callback.OnFail();
					return false;
				}
				
				// The token follows the "=" of the access_token fragment
				String[] urlParts = url.split("=");
				authToken = urlParts[1];

				SharedPreferences settings = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
				settings.edit().putString("INSTA_AUTH_TOKEN", authToken).commit();
				
				if (callback != null)
					callback.OnSuccess();

				// Returning true stops the WebView from trying to load the custom-scheme URL.
				return true;
			}
			return false;
		}
	}

}
