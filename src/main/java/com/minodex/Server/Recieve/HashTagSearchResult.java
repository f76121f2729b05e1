/*
 * Adds found hashtags with their statuses and suggested hashtag strings to the base result.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;

public class HashTagSearchResult extends DefaultEnumResult {
    public ArrayList<HashTagWithRelStatus> FoundHashTags;
    public ArrayList<String> SuggestedHashTags;
}
