package com.minodex.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.minodex.R;
import com.minodex.Server.Recieve.Notification;

/**
 * Receives the push service's message broadcast, whose "data" extra is the JSON payload, and posts
 * it as a system notification once Notification has loaded the sender's picture (or failed to).
 */
public class PushReceiver extends BroadcastReceiver implements Notification.onNotifcationLoadComplate {

	@Override
	public void onReceive(Context context, Intent intent) {
		new Notification(intent.getStringExtra("data"), context, this);
	}

	/**
	 * Runs on Notification's loading thread, or in onReceive when the payload has no picture URL.
	 * The same push again replaces its notification (same ID) without sound.
	 */
	@Override
	public void doSomething(Notification n) {
		NotificationManager manager = (NotificationManager) n.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(n.ctx);
		builder.setSmallIcon(R.drawable.top_wh_icon_white).setLargeIcon(n.UserImage).setContentTitle("Whichit")
				.setContentText(n.getMessage()).setContentIntent(n.getIntentForNotification()).setAutoCancel(true);
		if (n.useSound) {
			builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		}
		manager.notify(n.getId(), builder.build());
	}
}
