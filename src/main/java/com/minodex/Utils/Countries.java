package com.minodex.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Country names (in English, sorted) for the profile's country spinner. The first entry,
 * "Country", stands for no choice.
 */
public class Countries {

	public Countries() {
	}

	public ArrayList<String> getCountries() {
		ArrayList<String> countries = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
			if (name.length() > 0 && !countries.contains(name))
				countries.add(name);
		}
		Collections.sort(countries);
		countries.add(0, "Country");
		return countries;
	}
}
