/*
 * Result of publishing a whichit, adding the created whichit record to the DefaultResult fields.
 */
package com.minodex.Server.Recieve.Whichit;

import com.minodex.Server.Recieve.DefaultResult;

public class SendWhichitResponse extends DefaultResult
{
    public WhichitServerBase NewWhichit;

    public SendWhichitResponse()
    {
    }
}
