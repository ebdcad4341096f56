package de.norlalin.htd.android.lib.task;

/**
 * Outcome of a RegisterPaymentTask, on the UI thread; exactly one method is called.
 */
public interface PaymentTaskCallback {

    /** The account has no payment type. */
    void onFinished();

    /** BEZ_PREPAID, BEZ_CREDITCARD, PAY_PROCESS_NEW_LOGPAY, BEZ_LEV or BEZ_MNO_BILLING. */
    void onPaymentTypeChanged(String paymentType);

    void onRegistrationError(String errorCode);
}
