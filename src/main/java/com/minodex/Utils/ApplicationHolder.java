package com.minodex.Utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.minodex.Server.DataManager;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.contacts.Contact;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * The application object: the shared Picasso, the data the screens hand each other and the
 * DataManager that answers the EventBus requests. The user id and token are read from the
 * "com.whichit" prefs on every call, so they follow UserHolder.SaveToPref at once.
 */
public class ApplicationHolder extends Application {

	public Picasso picasso;
	public ApplicationData appData = new ApplicationData();
	public boolean refresh_profile;

	private DataManager dataManager;

	/**
	 * The whichit on screen and the contacts picked for sending. The lists are never null.
	 */
	public static class ApplicationData {
		public Whichit currentWhichit;
		public ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
		public ArrayList<Contact> friends = new ArrayList<Contact>();
		public ArrayList<Contact> recents = new ArrayList<Contact>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(this);
		Fresco.initialize(this);
		picasso = Picasso.with(this);
		// registers itself on EventBus; it must get the application itself (it casts its context)
		dataManager = new DataManager(this);
	}

	/**
	 * Only emulated processes end this way (a device kills the process): takes the DataManager
	 * off the EventBus so a later application object's one is the only subscriber.
	 */
	@Override
	public void onTerminate() {
		EventBus.getDefault().unregister(dataManager);
		super.onTerminate();
	}

	public String getUserID() {
		return getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.UserID", "");
	}

	public String getUserToken() {
		return getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.Token", "");
	}

	/**
	 * Writes the picture as "<name>.png" in the shared Whichit folder of external storage, where
	 * another app (Messenger) can read it, and answers its file Uri on the main thread.
	 */
	public static void bitmap(Bitmap bmp, String name, final Callback<Uri> callback) {
		final File file = HandleImagePathName.saveIamge(bmp, 0, name + ".png", true);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		if (file.exists() && file.length() > 0) {
			final Uri uri = Uri.fromFile(file);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.success(uri, null);
				}
			});
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.failure(RetrofitError.unexpectedError(Uri.fromFile(file).toString(),
							new IOException("could not write " + file)));
				}
			});
		}
	}
}
