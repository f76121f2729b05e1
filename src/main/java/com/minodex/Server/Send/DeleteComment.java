/*
 * Request naming one comment by id, on top of the DefaultSend whichit fields.
 */
package com.minodex.Server.Send;

public class DeleteComment extends DefaultSend

{
    public String CommentID;
}
