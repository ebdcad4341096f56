/*
 * Callback that carries the chosen payment method type as an int.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

public interface PaymentMethodListener {

    void onSelected(int selectedPaymentMethodType);

}
