/*
 * Holds a text result, the user's switches for votes, contacts, incoming messages and comments,
 * and a numeric sharing setting.
 */
package com.minodex.Server.Recieve;

public class DownloadAdvanceSettings {
    public String Result;
    public boolean AreVotesEnabled;
    public boolean AreContactsEnabled;
    public boolean AreIncomingMessagesEnabled;
    public int UserSharingOn;
    public boolean AreCommentsEnabled;


}
