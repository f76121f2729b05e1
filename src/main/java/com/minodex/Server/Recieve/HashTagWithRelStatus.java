/*
 * Holds a hashtag's text and its status toward the user, and sends a request through the server
 * API to apply an action to that hashtag.
 */
package com.minodex.Server.Recieve;

import com.minodex.Constant;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.ServerAPI;

public class HashTagWithRelStatus {
    public String Description;
    public short StatusBetweenUserAndHashTag;


    public void doActionOnHashtag (String UserId, String UserToken, Constant.UserAction action) {
        PerformActionOnUserObj requestActionOnUserObj = new PerformActionOnUserObj();

        requestActionOnUserObj.Token = UserToken;
        requestActionOnUserObj.UserID = UserId;
        // The user's own ID fills the target user field as well, and the tag text goes in the
        // hashtag field.
        requestActionOnUserObj.UserIDToPerformActionOn = UserId;

        requestActionOnUserObj.HashTagToPerformActionOn = this.Description;
        // Sends the enum's ordinal, so reordering Constant.UserAction changes the number sent.
        requestActionOnUserObj.ActionToPerform = action.ordinal();

        ServerAPI.getInstance().performActionOnUser(requestActionOnUserObj);
    }
}
