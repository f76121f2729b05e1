package com.minodex.Utils;

/**
 * Screen density, -1 until a screen reads it from its display metrics.
 */
public class Conv {
	public static float mDensity = -1;
}
