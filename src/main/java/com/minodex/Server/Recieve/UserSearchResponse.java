/*
 * Adds found and suggested user lists to the base result.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;

public class UserSearchResponse extends DefaultEnumResult {
    public ArrayList<UserBasicInfo> FoundedUsers;

    public ArrayList<UserBasicInfo> SuggestedUsers;
}
