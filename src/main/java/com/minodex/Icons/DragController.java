package com.minodex.Icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Runs a drag: startDrag hides the dragged view and shows a copy of it under the finger, in the
 * window's root view. The DragLayer the drag started in passes its touch events on (see
 * DragLayer.onInterceptTouchEvent); on release the drop target under the finger gets the drop.
 * All positions here are screen coordinates.
 */
public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	/**
	 * Told when a drag starts and when it ends, dropped or not.
	 */
	public interface DragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragEnd();
	}

	/**
	 * A view that can take a drop. x and y are the finger's screen position; xOffset and yOffset
	 * the finger's position within the dragged view.
	 */
	public interface DropTarget {
		void onDragEnter(DragSource source, Object dragInfo);

		void onDragExit(DragSource source, Object dragInfo);

		boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	}

	private Context mContext;
	private DragListener mListener;
	private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

	private boolean mDragging;
	private int mMotionDownX;
	private int mMotionDownY;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	private View mOriginator;
	private DragSource mDragSource;
	private Object mDragInfo;
	private ViewGroup mDragRoot;
	private ImageView mDragView;
	private DropTarget mLastDropTarget;

	public DragController(Context context) {
		mContext = context;
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	public void addDropTarget(DropTarget target) {
		if (!mDropTargets.contains(target))
			mDropTargets.add(target);
	}

	public void removeDropTarget(DropTarget target) {
		mDropTargets.remove(target);
	}

	/**
	 * Starts dragging v. The finger position comes from the ACTION_DOWN the DragLayer passed on
	 * before this call.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag())
			return;

		mDragging = true;
		mOriginator = v;
		mDragSource = source;
		mDragInfo = dragInfo;

		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		mTouchOffsetX = mMotionDownX - loc[0];
		mTouchOffsetY = mMotionDownY - loc[1];

		if (mListener != null)
			mListener.onDragStart(source, dragInfo, dragAction);

		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		mDragView = new ImageView(mContext);
		mDragView.setImageBitmap(bitmap);
		mDragRoot = (ViewGroup) v.getRootView();
		mDragRoot.addView(mDragView, new FrameLayout.LayoutParams(v.getWidth(), v.getHeight()));
		moveDragView(mMotionDownX, mMotionDownY);
		v.setVisibility(View.INVISIBLE);

		// Keeps the pager and the views above the layer from taking the rest of the gesture.
		((View) source).getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Called by a DragLayer for each touch event, with the finger's screen position. Returns true
	 * while a drag is running, so the layer takes the gesture.
	 */
	boolean onTouch(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN) {
			mMotionDownX = x;
			mMotionDownY = y;
		}
		if (!mDragging)
			return false;

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			moveDragView(x, y);
			break;
		case MotionEvent.ACTION_UP:
			moveDragView(x, y);
			drop(x, y);
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	private void moveDragView(int x, int y) {
		int[] rootLoc = new int[2];
		mDragRoot.getLocationOnScreen(rootLoc);
		mDragView.setTranslationX(x - mTouchOffsetX - rootLoc[0]);
		mDragView.setTranslationY(y - mTouchOffsetY - rootLoc[1]);

		DropTarget target = findDropTarget(x, y);
		if (target != mLastDropTarget) {
			if (mLastDropTarget != null)
				mLastDropTarget.onDragExit(mDragSource, mDragInfo);
			if (target != null)
				target.onDragEnter(mDragSource, mDragInfo);
			mLastDropTarget = target;
		}
	}

	private void drop(int x, int y) {
		mOriginator.setVisibility(View.VISIBLE);
		DropTarget target = findDropTarget(x, y);
		boolean accepted = target != null
				&& target.onDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
		mDragSource.onDropCompleted((View) target, accepted);
	}

	private void endDrag() {
		mDragging = false;
		mOriginator.setVisibility(View.VISIBLE);
		mDragRoot.removeView(mDragView);
		mDragView = null;
		mDragRoot = null;
		mLastDropTarget = null;
		if (mListener != null)
			mListener.onDragEnd();
	}

	/**
	 * The shown target under the point; the one added last wins where two overlap.
	 */
	private DropTarget findDropTarget(int x, int y) {
		int[] loc = new int[2];
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			DropTarget target = mDropTargets.get(i);
			View view = (View) target;
			if (!view.isShown())
				continue;
			view.getLocationOnScreen(loc);
			if (x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight())
				return target;
		}
		return null;
	}
}
