/*
 * Callbacks a whichit view raises for coupon clicks, image clicks and frame votes, each keyed by
 * an id.
 */
package com.minodex.views;

public interface IWhichitView {

    public void CouponClicked(String whichitId);
    public void ImageClicked(String frameId);
    public void VotedOnFrame(String frameId);
}
