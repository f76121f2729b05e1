package com.minodex.Utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the app's screens that need the signed-in user: fills currentUserID and
 * currentUserToken from the "com.whichit" prefs in onCreate and reports the screen's start and
 * stop to AnalyticTracking.
 */
public class WhBaseActivity extends AppCompatActivity {

	protected String currentUserID;
	protected String currentUserToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentUserID = getSharedPreferences("com.whichit", MODE_PRIVATE).getString("com.whichit.UserID", "");
		currentUserToken = getSharedPreferences("com.whichit", MODE_PRIVATE).getString("com.whichit.Token", "");
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	protected void setVisibilityByIDs(int visibility, int... viewIds) {
		for (int id : viewIds)
			findViewById(id).setVisibility(visibility);
	}

	protected void setVisibility(int visibility, View... views) {
		for (View view : views)
			view.setVisibility(visibility);
	}
}
