package com.minodex.Icons;

import android.view.View;

/**
 * Implemented by a view that can start a drag; its DragController is supplied through
 * setDragController.
 */
public interface DragSource {

    public void setDragController(DragController dragController);

    /**
	 * A callback that will be invoked after drag has completed.
	 * 
	 * @param target
	 *            The target where this view was dropped
	 * @param success
	 *            true if the drop was accepted
	 */
	public void onDropCompleted(View target, boolean success);

	/**
	 * Whether it is possible to start a drag from this source.
	 * 
	 * @return true iff drag is allowed to start.
	 */
	public boolean allowDrag();

}
