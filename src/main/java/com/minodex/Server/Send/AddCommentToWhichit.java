package com.minodex.Server.Send;

import android.graphics.Bitmap;

/**
 * Adds comment text and a picture to DefaultSend's WhichitID, UserID and Token.
 */
public class AddCommentToWhichit extends DefaultSend

{
    public String CommentText;
    public transient Bitmap Picture; // sent as the image0 part, not in the json
}
