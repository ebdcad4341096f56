package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

/**
 * A stored payment method was chosen in the payment overlay.
 */
public interface PaymentMethodSelectionListener {

    void onPaymentMethodSelected(PaymentMethod method);
}
