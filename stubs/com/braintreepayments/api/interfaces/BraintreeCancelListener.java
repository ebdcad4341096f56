// Stand-in for com.braintreepayments.api.interfaces.BraintreeCancelListener (Braintree SDK 2.x).
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
	void onCancel(int requestCode);
}
