/*
 * Loads the signed-in user's profile from the server, fills the edit form with it, and sends the
 * edited fields back when the user submits. The user ID and token come from the "com.whichit"
 * shared preferences. Each server call runs on its own worker thread and posts its result to a
 * main-thread Handler, which updates the views. If the response is null, the same call is started
 * again. The private-votes choice is held in globale_private_votes until it is uploaded. The
 * birthday picked in a dialog is written into the birthday button, and that button's text is what
 * gets sent.
 */
package com.minodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.Countries;
import com.minodex.Utils.DialogLoader;
import com.minodex.Utils.UrlToView;
import com.minodex.Utils.UsernameValidator;
import com.minodex.Utils.WhBaseActivity;

import java.lang.reflect.Method;
import java.util.Calendar;

public class ProfileEditActivity extends WhBaseActivity {

	/**
	 * Holds UserID, Token, cached picture URLs, the stored gender index and the image_type setting
	 * read in onActivityResult.
	 */
	private SharedPreferences prefs;
	/**
	 * A new object is built on each valid submit; SendProfileRunnable resends this same object
	 * when the server gives no response.
	 */
	private ProfileHolderUpload upload_edit_profile;

	private TextView tv_public_profile_header;

	private DialogLoader dialog_loader;

	private ApplicationHolder application;
	private InputMethodManager imm;

	/**
	 * 1 means votes are private and 0 means public; it starts at 0 until the fetched profile or
	 * the toggle turns it on.
	 */
	private int globale_private_votes;

	private EditText et_profile_fullname;
	private EditText et_profile_username;
	private TextView tv_profile_limit_ratio;
	private EditText et_profile_bio;
	private EditText et_profile_email;
	private EditText et_profile_phone;
	private EditText et_profile_website;
	private Spinner sp_proifle_countries;
	private Button bt_profile_birthday;
	private Spinner sp_proifle_gender;
	private ImageView iv_cover;
	private ImageView iv_profile_pic;
	private TextView tv_profile_name;
	private TextView tv_profile_location;
	private TextView tv_profile_username;
	private Button bt_profile_privacy_votes;

	private UrlToView url_to_view;

	/**
	 * Request code checked in onActivityResult; a RESULT_OK under this code closes this screen
	 * too.
	 */
	private static final int LOGOUT = 20;
	private static final int PROFILE_IMAGE = 111;
	/**
	 * A day of 0 means nothing was picked since the birthday dialog last opened; any real day of
	 * month is 1 or higher.
	 */
	private static int day_selected;
	private static int month_selected;
	private static int year_selected;
	/**
	 * Set in setDataToViews's sibling setDatePicker to the date 13 years before the dialog opened;
	 * the older-API listener compares picks against it.
	 */
	private Calendar calendar;
	private DatePicker dp;

	/**
	 * Kept in a field so GetProfileRunnable can repeat exactly the same request.
	 */
	private DefaultSend get_profile;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so runnables posted here may touch views.
	 */
	final Handler sendProfileHandler = new Handler();
	final Handler getProfileHandler = new Handler();

	/**
	 * Becomes true when the fetched profile carries a non-empty CustomerID.
	 */
	private boolean isBusinessUser = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		dialog_loader = new DialogLoader(this);
		application = (ApplicationHolder) getApplicationContext();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		prefs = this.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

		// The fetch starts before the views are found, but its result is posted to the main thread
		// and cannot run until onCreate returns, so the views are bound by then.
		getProfileData();
		getViewsID();
		// The spinner adapters must be set before setDataToViews searches them for the fetched
		// country and gender.
		setTheCountries();
		setTheGender();
		showBioLimit();
		setCoverImage();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard using the window token of whichever view currently has focus.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Turning private votes off happens at once, while turning them on needs a confirmation
	 * dialog; either way only the local flag and button style change, and the server learns of it
	 * on the next submit.
	 */
	public void onPrivacyVotes(View v) {

		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Private Votes", null);

		if (globale_private_votes == 1) {
			privateVotesOff();
		} else {
			
			// setContentView inflates the layout, so the findViewById calls that follow can find
			// the title, question and buttons.
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			dialog.show();

			TextView tv = (TextView) dialog.findViewById(R.id.title);
			tv.setText(R.string.private_votes);

			tv = (TextView) dialog.findViewById(R.id.tv_question);
			tv.setText(R.string.private_votes_explain);

			Button bt = (Button) dialog.findViewById(R.id.bt_no);
			bt.setText(R.string.cancel);
			
			bt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			bt = (Button) dialog.findViewById(R.id.bt_yes);
			bt.setText(R.string.approve);
			
			bt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					privateVotesOn();
					dialog.dismiss();
				}
			});

		}
	}

	public void onSubmit(View v) {
		
		
		String user_name = et_profile_username.getText().toString();
		if (user_name.startsWith("@")) {
			user_name = user_name.substring(1);
		}
		
		if (!new UsernameValidator().validate(user_name)) {
			Toast.makeText(this, getString(R.string.incorrect_user_name), Toast.LENGTH_LONG).show();
		} else {
			
			upload_edit_profile = new ProfileHolderUpload();
			upload_edit_profile.VotesArePrivate = globale_private_votes;
			// Missing credentials are sent as empty strings.
			upload_edit_profile.UserID = prefs.getString("com.whichit.UserID", "");
			upload_edit_profile.Token = prefs.getString("com.whichit.Token", "");

			// The "Country" entry counts as no choice and is sent as an empty string.
			upload_edit_profile.Country = sp_proifle_countries.getSelectedItem().toString();
			if (sp_proifle_countries.getSelectedItem().toString().equals("Country")) {
				upload_edit_profile.Country = "";
			}

			upload_edit_profile.FullName = et_profile_fullname.getText().toString();
			upload_edit_profile.UserName = user_name;
			upload_edit_profile.Website = et_profile_website.getText().toString();
			upload_edit_profile.Bio = et_profile_bio.getText().toString();
			upload_edit_profile.EmailAddress = et_profile_email.getText().toString();
			upload_edit_profile.PhoneNumber = et_profile_phone.getText().toString();
			upload_edit_profile.Gender = sp_proifle_gender.getSelectedItem().toString();

			// In the same way, the "Gender" entry is sent as an empty string.
			if (sp_proifle_gender.getSelectedItem().toString().equals("Gender")) {
				upload_edit_profile.Gender = "";
			}

			// Stores the spinner position minus one, so position 0 is stored as -1 and position 2
			// as 1. setDataToViews uses the same offset. The value is written before the upload
			// result is known.
			prefs.edit().putInt("com.whichit.user.Gender", sp_proifle_gender.getSelectedItemPosition() - 1).commit();

			// The birthday sent is the button text: either the server's value or a d/m/yyyy string
			// written by the date dialog.
			upload_edit_profile.BirthDay = bt_profile_birthday.getText().toString();
			
			threadUploadEditProfile(upload_edit_profile);

			// This flag is raised as soon as the upload starts, not after it succeeds.
			application.refresh_profile = true;
			
		}
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void onBirthday(View v) {
		setDatePicker();
	}

	public void onProfileImage(View v) {
	}

	public void onCoverImage(View v) {
	}

	/**
	 * Closes the screen and replaces the default exit animation with a slide to the right.
	 */
	public void onBack(View v) {

		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}

	@Override
	public void onBackPressed() {
		// Applies the same slide-right transition as onBack when the system back key is pressed.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * The small profile picture is loaded through UrlToView from the cached URL. The cover is
	 * loaded with Picasso only when a cover URL is cached.
	 */
	public void setCoverImage() {

		url_to_view = new UrlToView(this);
		url_to_view.setImageOnImageView(prefs.getString("com.whichit.user.SmallProfilePictureUrl", ""), iv_profile_pic, false);

		if (prefs.getString("com.whichit.user.ProfileCoverUrl", "").length() > 0) {
			application.picasso.load(prefs.getString("com.whichit.user.ProfileCoverUrl", "")).into(iv_cover);
		}
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The cover height follows the screen width; with a ratio of 0.5, a 1080-pixel-wide screen
		// gives a 540-pixel-tall cover.
		iv_cover.getLayoutParams().height = (int) (displaymetrics.widthPixels * Constant.COVER_RATIO);

	}

	@SuppressLint("NewApi")
	private void setDatePicker() {

		Dialog dialog = new Dialog(this);
		dialog.setTitle("birthday");
		dialog.setContentView(R.layout.dialog_birthday);
		dp = (DatePicker) dialog.findViewById(R.id.dp_birthday);
		dialog.show();
		// Reset so that closing the dialog without touching the picker leaves the button text
		// unchanged.
		day_selected = 0;

		// On dismiss, the button shows the date picked in this dialog; closed unchanged, it keeps
		// the birthday it showed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				final Button activityButton = (Button) findViewById(R.id.bt_profile_birthday);
				// DatePicker months are 0-based, hence the +1: picking the 5th of March gives
				// month 2 and the text "5/3/" followed by the year.
				if (day_selected != 0)
					activityButton.setText(day_selected + "/" + (month_selected + 1) + "/" + year_selected);
			}
		});

		// Calls setCalendarViewShown(false) through reflection to show only the spinners. Any
		// exception is ignored, so the picker still works if the method is missing.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method m = dp.getClass().getMethod("setCalendarViewShown", boolean.class);
				m.invoke(dp, false);
			} catch (Exception ex) {

			}
		}

		// latest selectable birthday is 13 years ago
		calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, -13);

		// The picker opens on the cap date itself: opened on day D of month M in year Y, it starts
		// at D/M/(Y-13).
		final int minYear = calendar.get(Calendar.YEAR);
		final int minMonth = calendar.get(Calendar.MONTH);
		final int minDay = calendar.get(Calendar.DAY_OF_MONTH);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On these API levels setMaxDate blocks later dates, so the listener only records the
			// pick.
			dp.setMaxDate(calendar.getTimeInMillis());
			dp.init(minYear, minMonth, minDay, new OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					day_selected = dayOfMonth;
					month_selected = monthOfYear;
					year_selected = year;
				}
			});

		} else {

			dp.init(minYear, minMonth, minDay, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {

					// Older APIs lack setMaxDate, so any pick later than the cap date makes the
					// listener put the picker back on the cap date.
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, month, day);
					if (calendar.before(newDate)) {
						view.init(minYear, minMonth, minDay, this);
					}

					day_selected = day;
					month_selected = month;
					year_selected = year;
				}
			});
		}
	}

	/**
	 * Builds the fetch request from the stored credentials and keeps it in get_profile so it can
	 * be retried.
	 */
	private void getProfileData() {

		get_profile = new DefaultSend();
		SharedPreferences prefs = getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
		get_profile.UserID = prefs.getString("com.whichit.UserID", "");
		get_profile.Token = prefs.getString("com.whichit.Token", "");

		threadGetProfile(get_profile);
	}

	private void getViewsID() {

		tv_public_profile_header = (TextView) findViewById(R.id.tv_public_profile_header);

		sp_proifle_countries = (Spinner) findViewById(R.id.sp_proifle_countries);
		bt_profile_birthday = (Button) findViewById(R.id.bt_profile_birthday);

		et_profile_fullname = (EditText) findViewById(R.id.et_profile_fullname);
		et_profile_username = (EditText) findViewById(R.id.et_profile_username);
		et_profile_website = (EditText) findViewById(R.id.et_profile_website);
		tv_profile_limit_ratio = (TextView) findViewById(R.id.tv_profile_limit_ratio);
		et_profile_bio = (EditText) findViewById(R.id.et_profile_bio);
		et_profile_email = (EditText) findViewById(R.id.et_profile_email);
		et_profile_phone = (EditText) findViewById(R.id.et_profile_phone);
		sp_proifle_gender = (Spinner) findViewById(R.id.sp_proifle_gender);

		iv_profile_pic = (ImageView) findViewById(R.id.iv_profile_pic);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);

		tv_profile_name = (TextView) findViewById(R.id.tv_profile_name);
		tv_profile_location = (TextView) findViewById(R.id.tv_profile_location);
		tv_profile_username = (TextView) findViewById(R.id.tv_profile_username);
		bt_profile_privacy_votes = (Button) findViewById(R.id.bt_profile_privacy_votes);
		
	}

	private void showBioLimit() {

		et_profile_bio.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Runs after every edit, including the setText in setDataToViews; 52 characters
				// show as "52/140".
				tv_profile_limit_ratio.setText(et_profile_bio.getText().length() + "/140");
			}
		});

	}

	private void setTheGender() {

		// Entry order matters, because positions minus one are stored under
		// "com.whichit.user.Gender".
		String[] gender_list = getResources().getStringArray(R.array.gender_array);
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_line, gender_list);
		sp_proifle_gender.setAdapter(genderAdapter);
	}

	private void setTheCountries() {

		// The entries come from Countries; the spinner prompt text comes from a string resource.
		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_line, new Countries().getCountries());
		sp_proifle_countries.setAdapter(countriesAdapter);
		sp_proifle_countries.setPromptId(R.string.select_country);
	}

	private void setDataToViews(ProfileHolder profile) {

		// For business profiles the privacy rows are hidden, and the email and phone fields are
		// rebound to their business versions and made visible. Because this happens before the
		// setText calls below, the fetched values go into the business fields, and onSubmit later
		// reads from those same fields.
		if (profile.CustomerID!=null && !profile.CustomerID.isEmpty()){
			isBusinessUser = true;
			tv_public_profile_header.setText("Business profile"+" | Customer ID:"+profile.CustomerID);
			setVisibilityByIDs(View.GONE, R.id.tv_privacy, R.id.rl_privacy, R.id.tv_private_profile, R.id.rl_private);
			et_profile_email = (EditText)findViewById(R.id.et_profile_email_biz);
			et_profile_phone = (EditText)findViewById(R.id.et_profile_phone_biz);
			setVisibility(View.VISIBLE, et_profile_email, et_profile_phone);
		} else {
			tv_public_profile_header.setText("Public profile");
		}
		
		et_profile_fullname.setText(profile.FullName);
		// The "@" prefix is added for display only; onSubmit strips it before sending.
		et_profile_username.setText("@" + profile.UserName);
		et_profile_bio.setText(profile.Bio);
		et_profile_email.setText(profile.EmailAddress);
		et_profile_phone.setText(profile.PhoneNumber);
		et_profile_website.setText(profile.Website);
		bt_profile_birthday.setText(profile.BirthDay);
		tv_profile_name.setText(profile.FullName);
		tv_profile_location.setText(profile.Country);
		tv_profile_username.setText("@" + profile.UserName);

		Linkify.addLinks(et_profile_bio, Linkify.ALL);

		// Selects the first entry equal to the fetched country; if none matches, the spinner keeps
		// its current selection.
		for (int i = 0; i < sp_proifle_countries.getCount(); i++) {

			if (sp_proifle_countries.getItemAtPosition(i).equals(profile.Country)) {
				sp_proifle_countries.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < sp_proifle_gender.getCount(); i++) {

			// When the fetched gender matches an entry, its position minus one is stored, using
			// the same offset as onSubmit.
			if (sp_proifle_gender.getItemAtPosition(i).equals(profile.Gender)) {

				prefs.edit().putInt("com.whichit.user.Gender", i - 1).commit();

				sp_proifle_gender.setSelection(i);
				break;
			}
		}

		// Only switches private votes on; a false value leaves the flag at its initial 0.
		if (profile.VotesArePrivate) {
			privateVotesOn();
		}

	}

	/**
	 * Sets the flag that onSubmit copies into VotesArePrivate and shows the "on" icon and color.
	 */
	public void privateVotesOn() {

		globale_private_votes = 1;
		bt_profile_privacy_votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_profile_private_votes_on, 0, 0, 0);
		bt_profile_privacy_votes.setTextColor(this.getResources().getColor(R.color.new_private_votes_on));
	}

	public void privateVotesOff() {

		globale_private_votes = 0;
		bt_profile_privacy_votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_profile_private_votes, 0, 0, 0);
		bt_profile_privacy_votes.setTextColor(this.getResources().getColor(R.color.hint));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On a confirmed logout, passes RESULT_OK back to the caller and finishes this screen.
		if (requestCode == LOGOUT && resultCode == Activity.RESULT_OK) {

			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		// Runs after any returned result. Setting 0 refreshes the profile picture and setting 1
		// refreshes the cover; each falls back to a bundled drawable when its cached URL is empty.
		if (prefs.getInt("com.whichit.settings.image_type", 0) == 0) {

			if (prefs.getString("com.whichit.user.SmallProfilePictureUrl", "").length() > 0) {

				url_to_view.setImageOnImageView(prefs.getString("com.whichit.user.SmallProfilePictureUrl", ""), iv_profile_pic, false);

			} else {
				iv_profile_pic.setImageResource(R.drawable.profile_avatar);
			}
		} else
			if (prefs.getInt("com.whichit.settings.image_type", 0) == 1) {

			if (prefs.getString("com.whichit.user.ProfileCoverUrl", "").length() > 0) {

				application.picasso.load(prefs.getString("com.whichit.user.ProfileCoverUrl", "")).into(iv_cover);

			} else {
				iv_cover.setImageResource(R.drawable.cover_android);
			}
		}

	}

	// /////////////////////////////// server calls //////////////////

	private void threadUploadEditProfile(final ProfileHolderUpload upload_edit_profile) {

		// The loader is shown on the main thread before the worker thread starts; the runnable
		// hides it after handling the result.
		dialog_loader.showLoader();
		Thread thread = new Thread() {

			@Override
			public void run() {

				ServerAPI server = new ServerAPI();
				DefaultResult result = server.uploadEditProfile(upload_edit_profile);
				sendProfileHandler.post(new SendProfileRunnable(result));
			}
		};
		thread.start();
	}

	/**
	 * Runs on the main thread with the upload response. "Success" shows a toast and closes the
	 * screen, and "userNameExists" shows a toast and stays; any other result only hides the
	 * loader. A null response resends the same upload.
	 */
	class SendProfileRunnable implements Runnable {

		private DefaultResult result;

		public SendProfileRunnable(DefaultResult result) {
			this.result = result;
		}

		@Override
		public void run() {

			if (result != null) {

				if (result.Result.equals("Success")) {

					Toast.makeText(ProfileEditActivity.this, getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					
				} else 
				
				if (result.Result.equals("userNameExists")) {
					
					Toast.makeText(ProfileEditActivity.this, getString(R.string.user_name_taken), Toast.LENGTH_LONG).show();
				}

			} else {
				// no response, send again
				threadUploadEditProfile(upload_edit_profile);
			}
			dialog_loader.hideLoader();
		}
	}

	/**
	 * Same pattern as the upload: show the loader, fetch on a worker thread, then hand the result
	 * to the main thread through getProfileHandler.
	 */
	private void threadGetProfile(final DefaultSend get_profile) {

		dialog_loader.showLoader();
		Thread thread = new Thread() {

			@Override
			public void run() {

				ServerAPI server = new ServerAPI();
				ProfileHolder result = server.getEditProfile(get_profile);
				getProfileHandler.post(new GetProfileRunnable(result));
			}
		};
		thread.start();
	}

	class GetProfileRunnable implements Runnable {

		private ProfileHolder result;

		public GetProfileRunnable(ProfileHolder result) {
			this.result = result;
		}

		@Override
		public void run() {

			// A null response or a null Result starts the fetch again. A non-"Success" result
			// leaves the form unfilled.
			if (result != null && result.Result != null) {

				if (result.Result.equals("Success")) {
					setDataToViews(result);
				}

			} else {
				// no response, request again
				threadGetProfile(get_profile);
			}

			dialog_loader.hideLoader();
		}
	}

}
