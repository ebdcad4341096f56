// Stand-in for com.braintreepayments.api.interfaces.BraintreePaymentResultListener (Braintree SDK 2.x).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.BraintreePaymentResult;

public interface BraintreePaymentResultListener extends BraintreeListener {
	void onBraintreePaymentResult(BraintreePaymentResult result);
}
