/*
 * Tracks a downward drag that starts while the list is scrolled to its top, turns the drag length
 * into header text, and calls the refresh listener when the finger is lifted past a threshold.
 * onTouchEvent reads and writes the shared downY, pulledEnough and refreshing fields.
 * setRefreshing and onRefreshComplete mark the start and end of a refresh, and no pull is tracked
 * while refreshing is set. Every event still goes on to ListView's own handling, so normal
 * scrolling keeps working.
 */
package com.minodex.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView that asks for a refresh when pulled down from its top. It keeps a refresh header of
 * its own as its first header: the header shows while pulling and while refreshing (from
 * setRefreshing or a finished pull) until onRefreshComplete. Like the list it stands for, the
 * item click listener gets positions less the header views (the caller adds them back for
 * getItemAtPosition).
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_RESISTANCE = 2f;

	private OnRefreshListener onRefreshListener;
	private OnItemClickListener onItemClickListener;

	private LinearLayout headerContent;
	private ProgressBar headerProgress;
	private TextView headerText;

	private boolean refreshing;
	/**
	 * -1 means no pull is being tracked; a value of 0 or more is the y where tracking began.
	 */
	private float downY = -1;
	private boolean pulledEnough;
	private int threshold;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context context = getContext();
		// This is the pull needed for a refresh, 60 dp in pixels: at density 2 it is 120 px, and
		// the header padding below is a quarter of that, 30 px.
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.HORIZONTAL);
		headerContent.setGravity(Gravity.CENTER);
		int padding = threshold / 4;
		headerContent.setPadding(padding, padding, padding, padding);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerContent.addView(headerProgress);
		headerText = new TextView(context);
		headerText.setPadding(padding, 0, 0, 0);
		headerContent.addView(headerText);
		headerContent.setVisibility(View.GONE);

		FrameLayout header = new FrameLayout(context);
		header.addView(headerContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The header is added with no data and as not selectable, so it can't be clicked, but it
		// still counts in getHeaderViewsCount.
		addHeaderView(header, null, false);

		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onItemClickListener != null)
					onItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Shows the refreshing header; the caller does the loading itself.
	 */
	public void setRefreshing() {
		refreshing = true;
		showHeader(true, "Loading...");
	}

	public void onRefreshComplete() {
		refreshing = false;
		downY = -1;
		headerContent.setVisibility(View.GONE);
	}

	private void showHeader(boolean progress, String text) {
		headerProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
		headerText.setText(text);
		headerContent.setVisibility(View.VISIBLE);
	}

	private boolean isAtTop() {
		// The list counts as at its top when the first item is showing and its top is not scrolled
		// above the list's padding; an empty list also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!refreshing) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = isAtTop() ? event.getY() : -1;
				pulledEnough = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began mid-list starts tracking on the first move that finds the list
				// at its top.
				if (downY < 0 && isAtTop())
					downY = event.getY();
				if (downY >= 0) {
					// Finger travel is halved, so with a 120 px threshold the finger must move 240
					// px before "Release to refresh" shows.
					float pull = (event.getY() - downY) / PULL_RESISTANCE;
					pulledEnough = pull >= threshold;
					if (pull > 0)
						showHeader(false, pulledEnough ? "Release to refresh" : "Pull to refresh");
					else
						headerContent.setVisibility(View.GONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture never refreshes, and with no listener set the header just
				// hides.
				boolean refresh = downY >= 0 && pulledEnough && event.getActionMasked() == MotionEvent.ACTION_UP
						&& onRefreshListener != null;
				downY = -1;
				pulledEnough = false;
				if (refresh) {
					// refreshing is set before the listener runs, so later touches do not start a
					// pull until onRefreshComplete.
					setRefreshing();
					onRefreshListener.onRefresh();
				} else {
					headerContent.setVisibility(View.GONE);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
