/*
 * Settings upload holding credentials, a language string and int values for comments, votes,
 * contacts, incoming messages, sounds and user sharing.
 */
package com.minodex.Server.Send;

public class UploadAdvanceSettings

{
    public String UserID;
    public String Token;
    public int AreCommentsEnabled;
    public int AreVotesEnabled;
    public int AreContactsEnabled;
    public int AreIncomingMessagesEnabled;
    public int AreSoundsEnabled;
    public int UserSharingOn;
    public String Language;

    public UploadAdvanceSettings()
    {
    }
}
