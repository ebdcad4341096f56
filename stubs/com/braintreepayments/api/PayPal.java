// Stand-in for com.braintreepayments.api.PayPal (Braintree SDK 2.x): no gateway, so no PayPal flow runs;
// every request ends in the cancel listener and no nonce is made (unpaid).
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {

	static final int REQUEST_CODE = 13591;

	public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
		fragment.postCancel(REQUEST_CODE);
	}

	public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
		fragment.postCancel(REQUEST_CODE);
	}
}
