/*
 * Adds to the base result a map from a string key to lists of frames with their votes.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;
import java.util.HashMap;

public class GetVotesResult extends DefaultEnumResult {
    public HashMap<String, ArrayList<FrameWithVotes>> VotesFilters;
}
