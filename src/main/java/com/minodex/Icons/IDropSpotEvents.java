/*
 * Drop-spot callbacks for a drop and a drag exit, with free-form arguments.
 */
package com.minodex.Icons;

public interface IDropSpotEvents {
	
	public void OnDrop(Object... p);

	public void OnDragExit(Object... p);
}
