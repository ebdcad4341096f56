// Stand-in for com.braintreepayments.api.interfaces.BraintreeResponseListener (Braintree SDK 2.x).
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {
	void onResponse(T response);
}
