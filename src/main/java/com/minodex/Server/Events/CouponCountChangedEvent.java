/*
 * Declares no members, so an instance carries only its type.
 */
package com.minodex.Server.Events;

public class CouponCountChangedEvent {
}
