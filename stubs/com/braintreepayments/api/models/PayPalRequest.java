// Stand-in for com.braintreepayments.api.models.PayPalRequest (Braintree SDK 2.x). No PayPal flow runs
// (see PayPal), so the request's values are not kept.
package com.braintreepayments.api.models;

public class PayPalRequest {

	public PayPalRequest() {
	}

	public PayPalRequest(String amount) {
	}

	public PayPalRequest intent(String intent) {
		return this;
	}

	public PayPalRequest userAction(String userAction) {
		return this;
	}

	public PayPalRequest currencyCode(String currencyCode) {
		return this;
	}
}
