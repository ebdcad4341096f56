// Stand-in for com.braintreepayments.api.models.BraintreePaymentResult (Braintree SDK 2.x).
package com.braintreepayments.api.models;

public class BraintreePaymentResult {
}
