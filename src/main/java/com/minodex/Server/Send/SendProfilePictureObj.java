/*
 * Credentials plus the profile picture as a bitmap.
 */
package com.minodex.Server.Send;

import android.graphics.Bitmap;

public class SendProfilePictureObj {
    public String Token;
    public String UserID;
    public Bitmap Picture;
}
