package com.minodex.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;

/**
 * Uploads the whichit from the "WHICHIT" extra and shows its progress. On failure it leaves a
 * notification that retries the upload when tapped.
 */
public class ReSendWhichitService extends IntentService {

	/**
	 * Created when the service is built, so posted results run on the main thread.
	 */
	final Handler myHandler = new Handler();
	private DefaultResult result;
	private ApplicationHolder application;

	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	private PendingIntent pendingIntent;
	
	/**
	 * Replaces progress notification 0 with the outcome. Only "Success" marks the profile for
	 * refresh. Every other result keeps the retry intent. It keeps the result, builder and retry
	 * intent of its own upload, which the next intent's upload replaces in the fields.
	 */
	class SendWhichitRunnable implements Runnable {
		private final DefaultResult result = ReSendWhichitService.this.result;
		private final NotificationCompat.Builder mBuilder = ReSendWhichitService.this.mBuilder;
		private final PendingIntent pendingIntent = ReSendWhichitService.this.pendingIntent;

		@Override
		public void run() {
			if (result == null || result.Result == null) {
				mBuilder.setContentIntent(pendingIntent);
				mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
			} else {
				if (result.Result.equals("Success")) {
					mBuilder.setContentText(getString(R.string.upload_completed)).setProgress(0, 0, false);
					application.refresh_profile = true;
				} else if (result.Result.equals("Failed")) {
					mBuilder.setContentIntent(pendingIntent);
					mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
				} else {
					mBuilder.setContentIntent(pendingIntent);
					mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
				}
			}
			
			try{
				// Notification errors are swallowed so the outcome step never throws.
				mNotifyManager.notify(0, mBuilder.build());	
			} catch(Exception e){				
			}
			
		}
	}

	public ReSendWhichitService() {
		super("ReSendWhichitService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries nothing to send and is ignored.
		if (intent == null)
			return;

		Log.d("test", "tes");
		SendWhichitPlusBitmaps whichit = (SendWhichitPlusBitmaps) intent.getParcelableExtra("WHICHIT");
		Log.d("Whichit:", whichit != null ? whichit.toString(): "");
		if(whichit !=null){
			
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(this);	

			application = (ApplicationHolder) getApplicationContext();

			// Tapping the failure notification starts this service again with the same whichit
			Intent intentNotify = new Intent(this, ReSendWhichitService.class);
			intentNotify.putExtra("WHICHIT", whichit);
			intentNotify.setAction("com.whichit.ReSendWhichit");
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so a
			// tap resends the latest whichit.
			pendingIntent = PendingIntent.getService(this, 1, intentNotify,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentTitle("Upload whichit").setContentText("Upload in progress").setSmallIcon(R.drawable.top_wh_icon_white);
			
			// Posts the indeterminate progress bar here, before the upload, so the outcome always
			// replaces it.
			new Thread(new Runnable() {
	            @Override public void run() {
	            	mBuilder.setProgress(0, 0, true);
	            	
	            	try{
	            		mNotifyManager.notify(0, mBuilder.build());
	            	}catch(Exception e){}
	            	
	            }
	        }).run();
			
			
			threadSendWhichit(whichit);
		}
	}

	/**
	 * The upload runs on this intent's worker thread, so onHandleIntent returns after it ends and
	 * the service is not stopped while it runs. The result reaches the handler through the result
	 * field.
	 */
	private void threadSendWhichit(final SendWhichitPlusBitmaps obj) {
		final Thread T1 = new Thread() {

			@Override
			public void run() {
				ServerAPI server = new ServerAPI();
				result = server.sendWhichit(obj);
				myHandler.post(new SendWhichitRunnable());
			}
		};
		T1.run();
	}

}
