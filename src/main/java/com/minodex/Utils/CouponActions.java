package com.minodex.Utils;

import android.content.Context;
import android.content.Intent;

import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.activities.CouponDisplayActvity;

/**
 * What a coupon card's buttons do: show the full coupon, or share it through another app.
 */
public class CouponActions {

	public static void DisplayCoupon(Context context, CouponResponse coupon) {
		context.startActivity(CouponDisplayActvity.buildFromCoupon(context, coupon));
	}

	/**
	 * Offers a plain-text send of the coupon's offer, description and link to the apps that take
	 * one.
	 */
	public static void ShareCoupon(Context context, CouponResponse coupon) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { coupon.Offer, coupon.Description, coupon.CouponUrl }) {
			if (part != null && part.length() > 0) {
				if (text.length() > 0)
					text.append("\n");
				text.append(part);
			}
		}

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (coupon.Offer != null)
			send.putExtra(Intent.EXTRA_SUBJECT, coupon.Offer);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		context.startActivity(Intent.createChooser(send, "Share coupon"));
	}
}
