// Stand-in for com.braintreepayments.api.models.PaymentMethodNonce (Braintree SDK 2.x). Abstract: the
// stand-in makes no nonce.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {

	public abstract String getNonce();

	public abstract String getDescription();
}
