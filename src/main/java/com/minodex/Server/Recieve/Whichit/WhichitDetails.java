/*
 * Response holding a result string, a whichit's comments and its hashtags.
 */
package com.minodex.Server.Recieve.Whichit;

public class WhichitDetails

{
    public String Result;
    public Comment[] WhichitComments;
    public String[] WhichitHashTags;
}
