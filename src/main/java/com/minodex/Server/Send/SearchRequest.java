/*
 * Search request carrying credentials and a keyword string.
 */
package com.minodex.Server.Send;

public class SearchRequest

{
    public String UserID;
    public String Token;
    public String keyWord;
}
