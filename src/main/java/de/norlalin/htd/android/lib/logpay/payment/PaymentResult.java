/*
 * Names the two outcomes a payment can have, SUCCESS or FAIL.
 */
package de.norlalin.htd.android.lib.logpay.payment;

public enum PaymentResult {
    SUCCESS,
    FAIL
}
