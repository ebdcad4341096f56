// Stand-in for com.braintreepayments.api.interfaces.BraintreeListener (Braintree SDK 2.x).
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
