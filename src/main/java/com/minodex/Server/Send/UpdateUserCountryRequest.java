/*
 * Credentials plus the user's country string.
 */
package com.minodex.Server.Send;

public class UpdateUserCountryRequest extends BasicSend

{
    public String UserCountry;
}
