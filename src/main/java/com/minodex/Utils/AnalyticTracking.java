package com.minodex.Utils;

import android.app.Activity;
import android.util.Log;

/**
 * Records the app's usage events (button clicks, entries, screen starts and stops) in the log.
 * No analytics service is connected, so nothing leaves the device.
 */
public class AnalyticTracking {

	private static final String TAG = "AnalyticTracking";

	private static AnalyticTracking instance;

	public enum ActivityStat { Start, Stop }

	private AnalyticTracking() {
	}

	public static synchronized AnalyticTracking getInstance() {
		if (instance == null)
			instance = new AnalyticTracking();
		return instance;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
	}

	public void reportActivityStat(Activity activity, ActivityStat stat) {
		Log.i(TAG, "activity " + activity.getClass().getSimpleName() + " " + stat);
	}
}
