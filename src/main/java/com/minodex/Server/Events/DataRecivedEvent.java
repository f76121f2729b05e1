/*
 * Wraps received data with its request ID and an update flag; prefetchMode keeps BaseEvent's space
 * default.
 */
package com.minodex.Server.Events;

public class DataRecivedEvent extends BaseEvent{
    public Object data;
    public boolean isUpdateToData;

    public DataRecivedEvent(Object data, String requestID,boolean isUpdateToData)
    {
        this.data=data;
        this.requestID=requestID;
        this.isUpdateToData=isUpdateToData;
    }

}
