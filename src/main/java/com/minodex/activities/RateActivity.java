/*
 * Shows a rating prompt whose three buttons each store a value in the rate counter preference, log
 * an analytics event and close the screen. The OK button also opens the app's store page, choosing
 * the address by device manufacturer.
 */
package com.minodex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.minodex.R;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.WhBaseActivity;

public class RateActivity extends WhBaseActivity{
	
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_rate_whichit);
		
		prefs = getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
		
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Rate Open", null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void onCancel(View v){
		// Cancel stores -50, remind -30 and OK stores 1; each write is committed before the
		// activity finishes.
		prefs.edit().putInt("com.whichit.app_rate_counter", -50).commit();
		
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Rate Cancel", null);
	finish();
	}

	public void onRemind(View v){
		prefs.edit().putInt("com.whichit.app_rate_counter", -30).commit();
		
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Rate Remind", null);
		finish();
	}

	public void onOk(View v){
		prefs.edit().putInt("com.whichit.app_rate_counter", 1).commit();
		
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Rate Ok", null);
		
		// Amazon devices open the Amazon app store page instead of Google Play
		String url;
		// A substring test, so any manufacturer string containing the checked text takes the first
		// address.
		if (android.os.Build.MANUFACTURER.contains("Amazon")) {
		    url = "https://www.amazon.com/gp/mas/dl/android?p=com.whichit";
		} else {
		    url = getResources().getString(R.string.app_page_google_play);
		}
		
		// A view intent for the address lets the system choose what opens it, and finishing
		// afterwards keeps the prompt from showing again on return.
		Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	    finish();
	}
}
