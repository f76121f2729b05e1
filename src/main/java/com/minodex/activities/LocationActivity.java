/*
 * Lets the user pick a place from a list of nearby places or from places found by the typed text,
 * and returns the choice to the caller. The first location fix, from the last known network
 * location or the first update, starts a nearby lookup automatically. Lookups run on a worker
 * thread and post a `LocationRunnable` to `myHandler`, which fills the list and hides the loader.
 * Tapping a row returns its name and coordinates and stores the name in
 * `SendWhichitActivity.location_name` so the field is filled in next time. Location updates are
 * requested in onResume and removed in onPause.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.DialogLoader;
import com.minodex.Utils.Location.GetNearbyPlacesServer;
import com.minodex.Utils.Location.LocationAdapter;
import com.minodex.Utils.Location.LocationResponse;
import com.minodex.Utils.Location.PlacesResult;

public class LocationActivity extends ListActivity implements LocationListener
{

	private LocationAdapter location_adapter;
	private ListView lv_locations;
	private EditText et_searched_place;
	private ImageButton ib_remove_location;
	private ImageButton bt_search_place;
	private DialogLoader dialog_loader;
	private LocationManager location_manager;
	private String provider;
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker thread
	 * update the list on that thread.
	 */
	Handler myHandler = new Handler();
	GetNearbyPlacesServer server;
	double latitude;
	double longtitude;
	/**
	 * True selects a nearby lookup, false a search by the typed text; onRefresh and onSearch set
	 * it right before starting a lookup.
	 */
	Boolean nearby_or_search = true;
	/**
	 * Only the first location fix starts a lookup on its own; later fixes only update the
	 * coordinates.
	 */
	Boolean first_time_flag = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		dialog_loader = new DialogLoader(this);

		lv_locations = getListView();

		et_searched_place = (EditText) findViewById(R.id.et_searched_place);

		bt_search_place = (ImageButton) findViewById(R.id.bt_search_place);
		bt_search_place.setEnabled(false);

		ib_remove_location = (ImageButton) findViewById(R.id.ib_remove_location);
		ib_remove_location.setEnabled(false);

		// A previously chosen place is shown again, with both buttons usable.
		if (SendWhichitActivity.location_name != null && !SendWhichitActivity.location_name.isEmpty())
		{
			ib_remove_location.setEnabled(true);
			bt_search_place.setEnabled(true);
			et_searched_place.setText(SendWhichitActivity.location_name);
		}

		et_searched_place.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Both buttons are usable only while the field has text, so the search button
				// cannot run with an empty query.
				if (et_searched_place.getText().length() > 0)
				{
					ib_remove_location.setEnabled(true);
					bt_search_place.setEnabled(true);
				}
				else
				{
					ib_remove_location.setEnabled(false);
					bt_search_place.setEnabled(false);
				}

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Get the location manager
		location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria how to select the locatioin provider -> use
		// default
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setSpeedAccuracy(Criteria.POWER_HIGH);
		// The provider is fixed to the network provider.
		provider = LocationManager.NETWORK_PROVIDER;
		Location location = location_manager.getLastKnownLocation(provider);

		// With no last known location, the first lookup waits for the first update requested in
		// onResume.
		if (location != null)
		{
			System.out.println("Provider " + provider + " has been selected.");
			onLocationChanged(location);
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{

		PlacesResult selected_value = (PlacesResult) l.getItemAtPosition(position);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The caller reads these exact keys, including the "longtitude" spelling.
		bundle.putString("location_name", selected_value.name);
		bundle.putDouble("latitude", selected_value.geometry.location.lat);
		bundle.putDouble("longtitude", selected_value.geometry.location.lng);
		// Stored statically so reopening this screen shows the chosen name in the field.
		SendWhichitActivity.location_name = selected_value.name;
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		hideKeyboard();
	}

	/* Request updates at startup */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Updates arrive at most every 400 ms and after a move of at least 1 metre.
		location_manager.requestLocationUpdates(provider, 400, 1, this);
	}

	/* Remove the locationlistener updates when Activity is paused */
	@Override
	protected void onPause()
	{
		super.onPause();
		location_manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// These coordinates feed every later lookup; they stay 0.0 until the first fix arrives.
		latitude = (location.getLatitude());
		longtitude = (location.getLongitude());

		if (first_time_flag)
		{
			first_time_flag = false;
			threadGetLocation();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Toast.makeText(this, "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
	}

	private void hideKeyboard()
	{
		// dismiss the keyboard when user is fininlsh
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void onRemoveLocation(View v)
	{
		// Clearing the text also fires the text watcher, which disables both buttons.
		SendWhichitActivity.location_name = null;
		et_searched_place.setText("");
	}

	public void onSearch(View v)
	{
		nearby_or_search = false;
		threadGetLocation();

	}

	public void onRefresh(View v)
	{
		nearby_or_search = true;
		threadGetLocation();

	}

	public void onDirectionBack(View v)
	{

		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/*
	 * this Runnable will run on the handler and update the ui accordingly
	 */
	class LocationRunnable implements Runnable
	{

		private LocationResponse response;

		public LocationRunnable(LocationResponse response)
		{

			this.response = response;
		}

		@Override
		public void run()
		{
			// A null response leaves the current list as it is, but the loader is hidden in either
			// case.
			if (response != null)
			{

				PlacesResult[] places_result = response.results;
				location_adapter = new LocationAdapter(LocationActivity.this, R.layout.row_location_listview,
						places_result);
				lv_locations.setAdapter(location_adapter);
			}

			dialog_loader.hideLoader();
		}

	}

	/*
	 * get the location response from the server
	 */
	private void threadGetLocation()
	{
		// The loader is shown here and hidden by LocationRunnable once the response is posted.
		dialog_loader.showLoader();
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				server = new GetNearbyPlacesServer();

				LocationResponse response = null;
				if (nearby_or_search.equals(true))
				{
					response = server.getNearbyPlaces(String.valueOf(latitude), String.valueOf(longtitude),
							Constant.LOCATION_TYPES, Constant.LOCATION_RADIUS);
				}

				if (nearby_or_search.equals(false))
				{
					// A search uses the typed text, centred on the current coordinates with the
					// same radius as the nearby lookup.
					response = server.getSearchPlaces(et_searched_place.getText().toString(),
							String.valueOf(latitude), String.valueOf(longtitude), Constant.LOCATION_RADIUS);
				}
				myHandler.post(new LocationRunnable(response));
			}
		};
		thread.start();
	}

}
