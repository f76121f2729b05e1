/*
 * Adds the user's hashtags with statuses and suggested tag strings to the base result.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;

public class UserHashTags extends DefaultEnumResult {

    public ArrayList<HashTagWithRelStatus> HashTags;

    public ArrayList<String> Suggested;



}
