/*
 * Holds a date string and an integer gender, set once in the constructor.
 */
package com.minodex.activities;

public class UpdateUserDetailsEvent {
	public String date;
	public int gender;

	public UpdateUserDetailsEvent(String date, int gender) {
		this.date = date;
		this.gender = gender;
	}

}
