/*
 * A callback that receives a Bitmap once it has been loaded.
 */
package com.minodex.Icons;

import android.graphics.Bitmap;

public interface BitmapLoadCallback {
    public void OnBitmapLoad(Bitmap bitmap);
}
