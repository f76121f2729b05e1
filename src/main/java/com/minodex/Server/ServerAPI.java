/*
 * Wraps the app's REST server behind a lazily created single instance. The constructor builds a
 * Retrofit WhichitService on base_URL, and most methods forward one request object to it, print
 * any exception and return null instead. sendWhichit and sendComment instead build a multipart
 * POST by hand with sendAndRecieveMultipart: a JSON part for the request object plus one file part
 * per bitmap. They parse the reply with Gson. Callers must therefore treat null as failure from
 * every method.
 */
package com.minodex.Server;

import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;

import com.google.gson.Gson;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.FriendsAndRecentsResult;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Recieve.UsersListResult;
import com.minodex.Server.Recieve.Whichit.SendWhichitResponse;
import com.minodex.Server.Recieve.Whichit.WhichitDetails;
import com.minodex.Server.Recieve.Whichit.WhichitsForUser;
import com.minodex.Server.Send.AddCommentToWhichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.GetUsersListByType;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.Send.LogOut;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.Send.SendWhichitBase;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Utils.HandleImagePathName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

import retrofit.RestAdapter;

public class ServerAPI {

	/* communication constants */
	public final WhichitService whichitService;

	private static ServerAPI mInstance;

	/**
	 * Read from the whichit.base_url system property when set, else the built-in default; also
	 * prefixes the two hand-built multipart paths.
	 */
	String base_URL = System.getProperty("whichit.base_url", "http://api.messenger.example");
	Gson gson = new Gson();

	/**
	 * Field initializers run before this body, so base_URL is already set when the Retrofit
	 * endpoint is built.
	 */
	public ServerAPI() {
		// setup retrofit
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(base_URL).setLogLevel(RestAdapter.LogLevel.NONE).build();
		this.whichitService = restAdapter.create(WhichitService.class);

	}

	/**
	 * Creates the instance on first call; later calls return the same object and its single
	 * WhichitService.
	 */
	public static ServerAPI getInstance() {
		if (mInstance == null) {

			mInstance = new ServerAPI();
		}
		return mInstance;

	}

	/**
	 * Returns null if the Retrofit call throws for any reason, such as a network or conversion
	 * error.
	 */
	public DefaultResult logOut(LogOut obj) {
		DefaultResult res = null;
		try {
			res = this.whichitService.logOut(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public WhichitDetails getComments(DefaultSend get_comments) {
		WhichitDetails comments = null;
		try {
			comments = this.whichitService.getComments(get_comments);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return comments;
	}

	public ProfileRecieved getUserProfile(GetProfileObj get_profile_whichits_obj) {
		ProfileRecieved res = null;
		try {
			res = this.whichitService.getUserProfile(get_profile_whichits_obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public WhichitsForUser getWhichitsListForUser(
			GetWhichitsListForUser get_whichits_list_user) {
		WhichitsForUser res = null;
		try {
			res = this.whichitService
					.getWhichitsListForUser(get_whichits_list_user);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public DefaultResult uploadEditProfile(
			ProfileHolderUpload upload_edit_profile) {

		DefaultResult res = null;
		try {
			res = this.whichitService.uploadEditProfile(upload_edit_profile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public ProfileHolder getEditProfile(DefaultSend get_profile) {
		ProfileHolder res = null;
		try {
			res = this.whichitService.getEditProfile(get_profile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public StatusBetweenUsersResult performActionOnUser(
			PerformActionOnUserObj action) {
		StatusBetweenUsersResult res = null;
		try {
			res = this.whichitService.performActionOnUser(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public UsersListResult getUsersListByType(GetUsersListByType action) {
		UsersListResult res = null;
		try {
			res = this.whichitService.getUsersListByType(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public FriendsAndRecentsResult getFriendsAndRecents(DefaultSend def) {
		FriendsAndRecentsResult res = null;
		try {
			res = this.whichitService.getFriendsAndRecents(def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Sends the post fields as JSON and the pictures as separate image parts, then parses the
	 * reply; any failure gives null.
	 */
	public SendWhichitResponse sendWhichit(
			SendWhichitPlusBitmaps send_whichits_obj) {
		SendWhichitResponse res = null;
		try {
			// SendWhichitBase receives every field except Pictures, so the bitmaps stay out of the
			// JSON part and go only as files.
			SendWhichitBase send_whichit_base = new SendWhichitBase(
					send_whichits_obj.UserID, send_whichits_obj.Token,
					send_whichits_obj.Caption, send_whichits_obj.Friends,
					send_whichits_obj.ContactsPhoneNumbers,
					send_whichits_obj.NetworksNames,
					send_whichits_obj.LocationName,
					send_whichits_obj.Latitude, send_whichits_obj.Longitude,
					send_whichits_obj.FramesData);
			String server_address = base_URL + "/api/Whichit/TestSendWhichit";

			String resString = sendAndRecieveMultipart(send_whichit_base,
					server_address, send_whichits_obj.Pictures);
			// When the multipart call fails, resString is null, and Gson returns null for it, so
			// res stays null.
			res = gson.fromJson(resString, SendWhichitResponse.class);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public DefaultResult sendComment(
			AddCommentToWhichit add_comment_to_whichit_pic) {
		DefaultResult res = null;
		try {
			String server_address = base_URL
					+ "/api/Whichit/AddCommentToWhichit";
			// Wraps the optional single picture as a one-element array, or passes null so no image
			// part is added.
			Bitmap[] bitmaps = new Bitmap[1];
			if (add_comment_to_whichit_pic.Picture != null)
				bitmaps[0] = add_comment_to_whichit_pic.Picture;
			else
				bitmaps = null;
			// Clears the picture on the caller's object so the bitmap is not serialized into the
			// JSON part; the caller sees this change.
			add_comment_to_whichit_pic.Picture = null;
			String resString = sendAndRecieveMultipart(
					add_comment_to_whichit_pic, server_address, bitmaps);

			res = gson.fromJson(resString, DefaultResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Opens a new AndroidHttpClient for each call and closes it in finally, even when the request
	 * fails.
	 */
	private String sendAndRecieveMultipart(Object send_obj,
			String server_address, Bitmap[] bitmaps) {

		AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance("Android");
		HttpPost httpPost = new HttpPost(server_address);
		HttpResponse response;
		String str = null;
		try {

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			// Encodes the JSON text part as UTF-8 so non-ASCII characters in captions or comments
			// survive.
			Charset chars = Charset.forName("UTF-8");

			String json = gson.toJson(send_obj);

			// The server reads the request object from the part named json.
			entity.addPart("json", new StringBody(json, chars));

			// Need to send an array of bitmaps
			if (bitmaps != null)
				for (int i = 0; i < bitmaps.length; i++) {

					// Each bitmap is written to a file first, because FileBody uploads from a
					// file.
					File file = HandleImagePathName.saveIamge(bitmaps[i], i,
							null, true);
					FileBody bin = new FileBody(file);

					// Parts are named image0, image1 and so on, following the array order.
					entity.addPart("image" + i, bin);
				}

			httpPost.setEntity(entity);

			response = httpClient.execute(httpPost);
			// Reads the whole response body as a string; only IOException is caught here, so other
			// exceptions reach the caller's catch.
			str = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.close();
		}
		// Null when an IOException occurred before the body was read.
		return str;
	}
}
