/*
 * Shows a fixed array of hashtag strings in a grid, one inflated grid_hash_tag cell per entry, and
 * reuses convertView when the grid supplies one.
 */
package com.minodex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minodex.R;

public class HashTagsAdapter extends BaseAdapter {
	private Context context;
	private final String[] hast_tags;

	public HashTagsAdapter(Context context, String[] hash_tags_values) {
		this.context = context;
		hast_tags = hash_tags_values;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View gridView;
		if (convertView == null) {

			gridView = new View(context);

			// get layout from grid_hash_tag.xml
			gridView = inflater.inflate(R.layout.grid_hash_tag, null);
		} else {
			gridView = convertView;
		}

		// set value into textview
		TextView textView = (TextView) gridView
				.findViewById(R.id.tv_grid_tag);

		// The guard skips setText on an empty array; getCount then returns 0, so the grid requests
		// no cells.
		if (hast_tags.length != 0)
			textView.setText(hast_tags[position]);

		return gridView;

	}

	@Override
	public int getCount() {
		return hast_tags.length;
	}

	@Override
	public Object getItem(int position) {

		// No item objects or stable IDs are exposed: getItem always returns null and getItemId
		// always returns 0.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}
}
