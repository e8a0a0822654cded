package com.garbevia.bestring.interfaces;

/**
 * Receives the coupon entered in the apply-coupon dialog, or its cancellation.
 */
public interface AddCouponListener {
	void addCoupon(String name, double value);

	void cancelAddCoupon();
}
