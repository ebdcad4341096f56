/*
 * Callbacks from the mobile number check, one for a number that can log in and one for a number
 * that needs a PIN request.
 */
package de.norlalin.htd.android.lib.logpay.payment;

public interface MobileBillingListener {
    void onNumberLogin(String number);

    void onMobileNumber(String number);
}
