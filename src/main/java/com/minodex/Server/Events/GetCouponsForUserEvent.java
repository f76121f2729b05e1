/*
 * Adds a coupon ID field to BaseEvent's request fields.
 */
package com.minodex.Server.Events;

public class GetCouponsForUserEvent extends BaseEvent {
    public String CouponID;
}
