package com.minodex.Server.SendRecieve;

/**
 * One icon placed on a frame, received in IconsGiver and sent in SubmitIconsObject.
 * Horizontal and Vertical are fractions of the frame view's width and height.
 */
public class IconLocation {

    public String FrameID;
    public int IconNumber;
    public float Horizontal;
    public float Vertical;

    public IconLocation() {
    }
}
