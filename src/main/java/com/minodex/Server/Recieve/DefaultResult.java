/*
 * Holds a text result and the user's two profile picture URLs.
 */
package com.minodex.Server.Recieve;

public class DefaultResult {
    public String Result;

    public String SmallProfilePictureUrl;
    public String ProfilePictureUrl;
}
