/*
 * Public-field holder for one coupon: its code, texts, offer, creator, IDs, several image URLs
 * each with a CDN variant, a link, numeric type and status codes, and whether the current user
 * saved it.
 */
package com.minodex.Server.Recieve;

import com.minodex.Server.SendRecieve.UserHolder;

public class CouponResponse {

    public String Code;
    public String Description;
    public String ExpirationDate;
    public String FinePrints;
    public String Offer;

    public UserHolder Creator;

    public String CouponID;
    public String WhichitID;

    public String CouponImageUrl;
    public String SmallCouponImageurl;
    public String CdnCouponImageUrl;
    public String CdnSmallCouponImageUrl;

    public String CouponUrl;
    public String FrameID;

    public int CouponType;
    public int CouponStatus;

    public boolean IsSavedByUser;
}
