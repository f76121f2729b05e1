/*
 * Request naming a coupon by id, plus the token and user id inherited from BasicSend.
 */
package com.minodex.Server.Send;

public class CouponActionRequest extends BasicSend

{
    public String CouponID;
}
