/*
 * Holds a text result and the numeric status between two users.
 */
package com.minodex.Server.Recieve;

public class  StatusBetweenUsersResult {
    public String Result;

    public int  StatusBetweenUsers;
}
