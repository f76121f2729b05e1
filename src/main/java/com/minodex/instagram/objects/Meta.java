/*
 * Gson model for a response's status block, holding only the code.
 */
package com.minodex.instagram.objects;

public class Meta{
    public int code;
}
