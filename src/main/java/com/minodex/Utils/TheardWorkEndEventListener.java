/*
 * Callback whose single method receives the finished work's result as a plain Object.
 */
package com.minodex.Utils;

public interface TheardWorkEndEventListener {

    public void OnWorkEnd(Object result);

}
