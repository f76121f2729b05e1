package com.minodex.Utils;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns #hashtags in a TextView into links to the hashtag's page on the whichit web app, next to
 * the links Linkify already made (Linkify lowercases the url prefix).
 */
public class LinkHelper {

	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
	private static final String HASHTAG_URL = "http://www.vote-app.example/whichitapp.html#!/hashtags/";

	public static void Hashtagfy(TextView textView) {
		Linkify.addLinks(textView, HASHTAG, HASHTAG_URL, null, new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				return match.group(1);
			}
		});
	}
}
