/*
 * Holds a text result and an email address.
 */
package com.minodex.Server.Recieve;

public class ForgetResult {
    public String Result;

    public String EmailAddress;
}
