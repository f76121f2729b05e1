/*
 * Serializable comment on a whichit, holding its id, author as a Creator, text, picture urls,
 * publish date and an icons flag. CommentPicture is transient, so Java serialization drops it. The
 * constructor leaves SmallCommentPictureUrl and CommentPicture null.
 */
package com.minodex.Server.Recieve.Whichit;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Comment implements Serializable

{
    public String CommentID;
    public Creator Author;
    public String CommentText;
    public String CommentPictureUrl;
    public String SmallCommentPictureUrl;
    public String CommentPublishDate;
    public transient Bitmap CommentPicture;
    public boolean CommentWithIcons;

    public Comment (String commentID,
                    Creator author,
                    String commentText,
                    String commentPictureUrl,
                    String commentPublishDate,
                    boolean commentWithIcons)
    {
        CommentID = commentID;
        Author = author;
        CommentText = commentText;
        CommentPictureUrl = commentPictureUrl;
        CommentPublishDate = commentPublishDate;
        CommentWithIcons = commentWithIcons;
    }
}
