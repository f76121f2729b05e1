package com.minodex.views;

/**
 * Listener for taps on a whichit's frames: the coupon, the image or the vote, each by frame id.
 */
public interface IWhichitView {

    public void CouponClicked(String frameId);
    public void ImageClicked(String frameId);
    public void VotedOnFrame(String frameId);
}
