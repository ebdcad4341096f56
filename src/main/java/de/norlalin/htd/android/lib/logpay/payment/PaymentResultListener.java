package de.norlalin.htd.android.lib.logpay.payment;

public interface PaymentResultListener {
	/**
	 * Call back when the payment result is successful or unsccessful
	 *
	 * @param payId    The payment id from the payment gateway
	 * @param paymentResult The result of the payment status
	 */
	void onPaymentResult(String payId, PaymentResult paymentResult);
}
