package com.minodex.Icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A page that icons are placed on and dragged within. It starts drags (DragSource), hands its touch
 * events to the DragController while one runs, and takes drops of its own icons at the finger's
 * position (DropTarget).
 */
public class DragLayer extends MyAbsoluteLayout implements DragSource, DragController.DropTarget {

	private DragController mDragController;
	private IDropSpotEvents mDropSpotEventListner;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDragController(DragController dragController) {
		mDragController = dragController;
	}

	/**
	 * OnDrop(this layer, the dropped view) follows a drop on this layer; OnDragExit() a drag leaving it.
	 */
	public void setDropSpotEventListner(IDropSpotEvents listener) {
		mDropSpotEventListner = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return passToController(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return passToController(ev);
	}

	private boolean passToController(MotionEvent ev) {
		if (mDragController == null)
			return false;
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		return mDragController.onTouch(ev.getActionMasked(), loc[0] + (int) ev.getX(), loc[1] + (int) ev.getY());
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// The target has already placed or removed the view.
	}

	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public void onDragEnter(DragSource source, Object dragInfo) {
	}

	@Override
	public void onDragExit(DragSource source, Object dragInfo) {
		if (mDropSpotEventListner != null)
			mDropSpotEventListner.OnDragExit();
	}

	/**
	 * Moves one of this layer's own views so its top-left sits under the finger less the offset,
	 * kept inside the layer. Views from elsewhere are refused.
	 */
	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		View view = (View) dragInfo;
		if (view.getParent() != this)
			return false;

		int[] loc = new int[2];
		getLocationOnScreen(loc);
		int left = Math.max(0, Math.min(x - loc[0] - xOffset, getWidth() - view.getWidth()));
		int top = Math.max(0, Math.min(y - loc[1] - yOffset, getHeight() - view.getHeight()));
		LayoutParams lp = new LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height, left, top);
		updateViewLayout(view, lp);

		if (mDropSpotEventListner != null)
			mDropSpotEventListner.OnDrop(this, view);
		return true;
	}
}
