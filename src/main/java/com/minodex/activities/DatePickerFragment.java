/*
 * Date picker dialog for the hosting activity's birthday button. onCreateDialog reads the button
 * text as day/month/year, opens the picker at that date and stores the button; onDateSet then
 * writes the chosen date back to that button.
 */
package com.minodex.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;

import com.minodex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private int year, month, day;
	private Button activityButton;
	/**
	 * Set when the fragment is constructed; if parsing fails it keeps that value.
	 */
	private Date date = new Date();

	public DatePickerFragment() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		activityButton = (Button)getActivity().findViewById(R.id.bt_profile_birthday);
		String date_string = (String) activityButton.getText();
		if (date_string.isEmpty()==true) {
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		else{
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			try {
				date = df.parse(date_string);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calander = Calendar.getInstance();
			calander.setTime(date);
			year = calander.get(Calendar.YEAR);
			month = calander.get(Calendar.MONTH);
			day = calander.get(Calendar.DAY_OF_MONTH);
		}
		// open the picker at the button's date, or today if it is empty
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Picker months start at zero, hence the +1. Nothing is zero-padded, e.g. 5/1/2020.
		activityButton.setText(day + "/" + (month+1) + "/" + year);
	}
}
