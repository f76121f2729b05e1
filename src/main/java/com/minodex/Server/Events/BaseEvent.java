/*
 * Base request event holding a request ID and a one-character prefetch mode for subclasses.
 */
package com.minodex.Server.Events;

public class BaseEvent {
    public static final char PREFETCH_GET='G';
    public static final char PREFETCH_PUT='P';

    /**
     * Defaults to a space, matching neither prefetch constant.
     */
    public char prefetchMode=' ';
    public String requestID;

    public BaseEvent(){}

    public BaseEvent(char prefetchMode, String requestID) {
        this.prefetchMode = prefetchMode;
        this.requestID = requestID;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
