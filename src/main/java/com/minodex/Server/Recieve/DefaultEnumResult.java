/*
 * Base holder of a numeric result code and error message, extended by several result classes.
 */
package com.minodex.Server.Recieve;

public class DefaultEnumResult {
    public int Result;
    public String ErrorMessage;
}
