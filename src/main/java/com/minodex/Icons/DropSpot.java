package com.minodex.Icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The trash: an icon dropped here is handed to the listener to be removed from its page.
 */
public class DropSpot extends ImageView implements DragController.DropTarget {

	private DragLayer mLayer;
	private int mHighlightResId;
	private Drawable mNormalBackground;
	private IDropSpotEvents mDropSpotEventListner;

	public DropSpot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * OnDrop(the layer given to setup, the dropped view) follows a drop here; OnDragExit() a drag
	 * leaving the spot.
	 */
	public void setDropSpotEventListner(IDropSpotEvents listener) {
		mDropSpotEventListner = listener;
	}

	/**
	 * Makes this spot a drop target for icons of layer. highlightResId is a drawable shown as the
	 * background while a drag is over the spot; 0 leaves the background as it is.
	 */
	public void setup(DragLayer layer, DragController controller, int highlightResId) {
		mLayer = layer;
		mHighlightResId = highlightResId;
		controller.addDropTarget(this);
	}

	@Override
	public void onDragEnter(DragSource source, Object dragInfo) {
		if (mHighlightResId != 0) {
			mNormalBackground = getBackground();
			setBackgroundResource(mHighlightResId);
		}
	}

	@Override
	public void onDragExit(DragSource source, Object dragInfo) {
		unhighlight();
		if (mDropSpotEventListner != null)
			mDropSpotEventListner.OnDragExit();
	}

	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		unhighlight();
		if (mDropSpotEventListner != null)
			mDropSpotEventListner.OnDrop(mLayer, dragInfo);
		return true;
	}

	private void unhighlight() {
		if (mHighlightResId != 0)
			setBackground(mNormalBackground);
	}
}
