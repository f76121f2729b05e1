/*
 * Takes images shared from other apps, crops each to a square of at most 300 pixels, and collects
 * the crops as frames for InputActivity. onCreate checks the share, resets the static
 * SendWhichitActivity.imagesStack that other activities also read, queues one Crop per image in
 * intentsCrop, and starts the first crop. Each crop result reaches onActivityResult, which may add
 * a frame and then starts the next queued crop. When the queue is empty, InputActivity opens if
 * any crop gave a picture; otherwise the activity finishes. InputActivity's result leads to an
 * optional Messenger share and then MainActivity.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.Toast;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.soundcloud.android.crop.Crop;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ImageFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class CameraFromShareActivity extends Activity {
	
	Context context;
	
	private static final int CAMERA_INTENT_CODE = 223;
	/**
	 * A share with more images than this is refused whole; none are cropped.
	 */
	public static final int MAX_COUNT_IMAGES = 4;
	
	/**
	 * Largest width and height, in pixels, that a crop may produce.
	 */
	private static final int IMAGE_SIZE = 300;
	/**
	 * Accepted alongside the crop library's own request code in onActivityResult.
	 */
	private static final int CROP_INTENT_CODE = 123;
	private static final int SHARE_TO_MESSENGER = 3;

	
	ArrayList<String> uriList = new ArrayList<String>();

	/**
	 * Created in onCreate but not read or filled by the methods shown.
	 */
	ArrayList<Bitmap> bitmaps;

	/**
	 * Set once any crop yields a bitmap; it decides between opening InputActivity and finishing
	 * when the queue runs out.
	 */
	boolean wasDataRecived = false;
	
	/**
	 * Used as a stack: push and pop both work at the front, so crops run in reverse share order.
	 */
	LinkedList<Crop> intentsCrop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmaps = new ArrayList<Bitmap>();
		intentsCrop = new LinkedList<Crop>();
		
		Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    context = this;
		
	    AnalyticTracking.getInstance().sendEvent("ui_action", "enter_app", "gallery", null);
	    
		ProgressDialog pd = new ProgressDialog(context);
		String title = "Working...";
		String message = "We're loading your pic's :)";
		pd.setTitle(title);
		pd.setMessage(message);
		pd.show();
	    
	    // Only image MIME types are handled; any other action or type falls through to the final
	    // else and finishes.
	    if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
	        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	        if (imageUris != null) {
	        	// With five images, the toast shows and finish() is called. Execution still goes
	        	// on to dismiss the dialog and to the queue check, which finds the queue empty and
	        	// starts nothing.
	        	if (imageUris.size() > MAX_COUNT_IMAGES) {
	        		Toast.makeText(getApplicationContext(),
	        				"can't select more then " + MAX_COUNT_IMAGES + " pic's",
	        				Toast.LENGTH_SHORT).show();
	        		finish();
	        	} else {
	        		if (SendWhichitActivity.imagesStack != null) { //was not destroyed by another entrance to this activity
		        		SendWhichitActivity.imagesStack.clear();
		        	} else {
		        		SendWhichitActivity.imagesStack = new ArrayList<InputFrame>();
		        	}
	        		
	        		for (int i = 0; i < imageUris.size(); i++) {
	        			Uri uri = imageUris.get(i);
		                buildCropIntent(uri, i);
	        		}
	        	}
	        }
	        // The dialog is dismissed in every branch, before any crop screen opens.
	        pd.dismiss();
	    } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
	    	Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        
	        if (imageUri != null) {            	
	        	// As for a multiple share, frames from an earlier share are kept out of this one.
	        	if (SendWhichitActivity.imagesStack != null) {
	        		SendWhichitActivity.imagesStack.clear();
	        	} else {
	        		SendWhichitActivity.imagesStack = new ArrayList<InputFrame>();
	        	}
            	buildCropIntent(imageUri, 0);
	        }
	        pd.dismiss();
	    } else {
	    	pd.dismiss();
	    	finish();
	    }
	    
	    // Only the first crop is started here; each later one is started from onActivityResult
	    // after the previous crop returns.
	    if (!intentsCrop.isEmpty()) {
	        // getExtras() answers a copy, so the intent's own extras are replaced: a recreated
	        // activity does not take the share again.
	        intent.replaceExtras(new Bundle());
	    	saveUriList();
	    	Crop intentToPeform = intentsCrop.pop();
	    	intentToPeform.start(CameraFromShareActivity.this);
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat
			(CameraFromShareActivity.this, AnalyticTracking.ActivityStat.Start);
	}
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat
			(CameraFromShareActivity.this, AnalyticTracking.ActivityStat.Stop);
	}

	/**
	 * Stores the list size and one "URI_i" string per entry in this activity's private
	 * preferences. commit() writes synchronously before the crop activity starts.
	 */
	private void saveUriList() {
	    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor mEdit1 = sp.edit();
	    int arrSize = uriList.size();
	    mEdit1.putInt("URI_LIST_SIZE", arrSize); 
	    for (int i=0;i<arrSize;i++) {
	    	mEdit1.remove("URI_"+i);
	        mEdit1.putString("URI_" + i, uriList.get(i)); 
	    }
	    mEdit1.commit();
	}

	private void loadUriList() {
	    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
	    if (uriList == null) {
	    	uriList = new ArrayList<String>();
	    } else {
	    	uriList.clear();
	    }
	    // Only entries below the stored size are read, so keys left over from a longer earlier
	    // list are ignored. A missing entry becomes null.
	    int size = sp.getInt("URI_LIST_SIZE", 0);
	    for (int i = 0; i < size; i++) {
	    	uriList.add(sp.getString("URI_"+i, null));
	    }
	}

	private void buildCropIntent(Uri uri, int index) {
		// The output file is named from the index, so shared images 0 and 1 write to "OUT_IDX_0"
		// and "OUT_IDX_1". Every crop built through the String overload uses index -1, so those
		// crops share "OUT_IDX_-1".
		final Uri output = Uri.fromFile(ImageFileManager.getTempFile("OUT_IDX_" + index));
		Crop c = new Crop(uri).asSquare().output(output).withMaxSize(IMAGE_SIZE, IMAGE_SIZE);
		// For images A, B and C pushed in turn, the queue front is C, so C is cropped first and
		// imagesStack ends up in the order C, B, A.
		intentsCrop.push(c);
	}
	
	private String trySaveImage(Uri naFielUri, int index) {
		try {
			String savedFile = ImageFileManager.getTempFile(index + "_").getAbsolutePath();
			InputStream inputStream = context.getContentResolver().openInputStream(naFielUri);
		    Bitmap mBitmap = BitmapFactory.decodeStream(inputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(savedFile);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
			fileOutputStream.close();
			return savedFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private void buildCropIntent(String fullPath) {
		Uri uri = Uri.parse(fullPath);
		buildCropIntent(uri, -1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Crop.start uses the library's request code; CROP_INTENT_CODE is accepted as well.
		if (requestCode == CROP_INTENT_CODE || requestCode == Crop.REQUEST_CROP) {
	    	// A null result (for example, a cancelled crop) adds no frame, but the queue still
	    	// advances below, so one cancelled crop does not stop the remaining ones.
	    	if (data != null) {
	    		Bundle extras = data.getExtras();
	    		if (extras != null) {
	    			// Rebuilds the queue from the stored list without its first entry, then saves
	    			// the shortened list back.
	    			if (intentsCrop == null) {
	    				intentsCrop = new LinkedList<Crop>();
	    				loadUriList();
	    				if (uriList.size() > 0)
	    					uriList.remove(0);
	            		for (int i=0;i<uriList.size();i++) {
	            			buildCropIntent(uriList.get(i));
	            		}
	            		saveUriList();
	            	}
	    			Bitmap pic = null;
	    			// On IOException pic stays null, and no frame is added, as for a cancelled
	    			// crop.
	    			try { pic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(data)); } catch (IOException e) { }
	    			if (pic != null) {
			    		InputFrame frame = new InputFrame();
			    		// Every frame made here gets source 0.
			    		frame.data.FrameInputSource = 0;
			    		frame.picture = pic;
			    		SendWhichitActivity.imagesStack.add(frame);
			    		wasDataRecived = true;
	    			}
	    		}
	    	}
	    	if (!intentsCrop.isEmpty()) {
	    		Crop intentToPeform = intentsCrop.pop();
	    		intentToPeform.start(CameraFromShareActivity.this);
	    	} else {
	    		if (wasDataRecived) {
		            // Started for a result, so InputActivity's return arrives in the
		            // CAMERA_INTENT_CODE branch below.
		            Intent i = new Intent(CameraFromShareActivity.this, InputActivity.class);
		            startActivityForResult(i, CAMERA_INTENT_CODE);
	    		} else {
	    			finish();
	    		}
	    	}
	    } else if (requestCode == CAMERA_INTENT_CODE) {
	    	// A sent whichit's picture goes on to Messenger as in MainActivity; then MainActivity
	    	// opens, whatever InputActivity returned.
	    	ShareToMessengerParams shareToMessengerParams = MainActivity.getShareToMessengerParamsFromIntent(data);
	    	// Messenger is called only when InputActivity returned RESULT_OK and the intent
	    	// yielded share parameters.
	    	if (resultCode == RESULT_OK && shareToMessengerParams != null) {
	    		MessengerUtils.shareToMessenger(this, SHARE_TO_MESSENGER, shareToMessengerParams);
	    	}
	    	startActivity(new Intent(this, MainActivity.class));
	    	finish();
		}
	}

	/**
	 * Returns a file path for an image URI: it uses the URI's own path for file URIs, or otherwise
	 * the MediaStore DATA column. Any failure falls back to a path derived through
	 * ImageFileManager.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String realPath = "";
		try {
           // The test matches "file" anywhere in the URI text, not only in its scheme.
           if (contentUri.toString().contains("file")){
        	   realPath =  contentUri.getPath();
           }else{
        	   String[] proj = { MediaStore.Images.Media.DATA };
        	   // managedQuery ties the cursor to this activity's lifecycle. A null cursor or a
        	   // missing column throws and lands in the catch below.
        	   Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        	   int column_index = cursor
                   .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	   cursor.moveToFirst();
        	   realPath = cursor.getString(column_index);
           }
	    } catch (Exception e){
	    	File f = new File(contentUri.getPath());
	    	realPath = ImageFileManager.getImageContentUri(this, f).getPath();
	    }
	    return realPath;
	}
	
	/**
	 * No items are added, so the menu has no entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
