/*
 * Response to a fetch by id; getWhichitFromServer wraps its Whichit field in a client Whichit.
 */
package com.minodex.Server.Recieve.Whichit;

import com.minodex.Server.Recieve.DefaultEnumResult;

public class WhichitById extends DefaultEnumResult
{
    public WhichitServerBase Whichit;

    public WhichitById()
    {
    }
}
