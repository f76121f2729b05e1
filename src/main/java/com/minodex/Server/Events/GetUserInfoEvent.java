package com.minodex.Server.Events;

/**
 * Asks DataManager for a user's followers, following or hashtags. The ordinal of evenType is
 * the list type the server gets, so Followers and Following keep Constant.UsersListType's order.
 */
public class GetUserInfoEvent extends BaseEvent {

    public enum UserInfoType { Followers, Following, HashTags }

    public String userId;
    public UserInfoType evenType;

    public GetUserInfoEvent(char prefetchMode, String requestID, String userId, UserInfoType type) {
        super(prefetchMode, requestID);
        this.userId = userId;
        this.evenType = type;
    }
}
