// Stand-in for com.braintreepayments.api.models.PayPalAccountNonce (Braintree SDK 2.x). Abstract: the
// stand-in makes no nonce.
package com.braintreepayments.api.models;

public abstract class PayPalAccountNonce extends PaymentMethodNonce {
}
