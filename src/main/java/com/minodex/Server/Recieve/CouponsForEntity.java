/*
 * Holds a numeric result code, an error message and a list of coupons.
 */
package com.minodex.Server.Recieve;

import java.util.ArrayList;

public class CouponsForEntity {

    public String ErrorMessage;
    public int Result;

    public ArrayList<CouponResponse> Coupons;
}
