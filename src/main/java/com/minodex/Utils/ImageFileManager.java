package com.minodex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Files for pictures being prepared (crop output, copies of shared pictures).
 */
public class ImageFileManager {

	/**
	 * A file of that name in the app's Whichit folder on external storage (the folder is made if
	 * needed).
	 */
	public static File getTempFile(String name) {
		return new File(HandleImagePathName.getImagePathName(0, name));
	}

	/**
	 * The media store's content Uri of an image file, registering the file when the store doesn't
	 * know it yet; the file's own Uri when the store gives none.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
				}
			} finally {
				cursor.close();
			}
		}
		if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			Uri inserted = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (inserted != null)
				return inserted;
		}
		return Uri.fromFile(imageFile);
	}
}
