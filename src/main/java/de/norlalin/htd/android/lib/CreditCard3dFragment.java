package de.norlalin.htd.android.lib;

import android.os.Bundle;

import de.norlalin.htd.android.lib.logpay.payment.PaymentInfo;
import de.norlalin.htd.android.lib.util.AppState;

/**
 * Page "Kreditkartenzahlung": the LogPay card page of the last direct-payment checkout, where the
 * card is entered and 3-D Secure runs. Opened as a page without arguments, it takes the page's
 * address from that checkout.
 */
public class CreditCard3dFragment extends PaymentWebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PaymentInfo paymentInfo = AppState.getPaymentInfo();
        if (getArguments() == null && paymentInfo != null) {
            Bundle args = new Bundle();
            args.putString("url", paymentInfo.getRedirectUrl());
            setArguments(args);
        }
        super.onCreate(savedInstanceState);
    }
}
