/*
 * Crops the source to its centred square, paints that through a shader as a filled circle on a new
 * transparent bitmap, then strokes the border inside the edge. The source always ends up recycled:
 * at once when a square copy was made, or at the end when the square is the source itself. key()
 * includes the border settings, so Picasso caches results with different borders apart.
 */
package com.minodex.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the picture to its centred circle, with an optional border
 * of the given colour and width in pixels.
 */
public class CircleTransform implements Transformation {

	private final int borderColor;
	private final int borderWidth;

	public CircleTransform() {
		this(0, 0);
	}

	public CircleTransform(int borderColor, int borderWidth) {
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// For example, a 300x200 source gives size 200, x 50 and y 0.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
		if (squared != source)
			source.recycle();

		// the corners outside the circle stay transparent
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		paint.setAntiAlias(true);

		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		if (borderWidth > 0) {
			Paint border = new Paint();
			border.setAntiAlias(true);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(borderColor);
			border.setStrokeWidth(borderWidth);
			// The radius shrinks by half the stroke so the border, centred on its path, stays
			// inside the bitmap; width 4 on size 200 gives radius 98.
			canvas.drawCircle(r, r, r - borderWidth / 2f, border);
		}

		squared.recycle();
		return output;
	}

	@Override
	public String key() {
		return "circle(" + borderColor + "," + borderWidth + ")";
	}
}
