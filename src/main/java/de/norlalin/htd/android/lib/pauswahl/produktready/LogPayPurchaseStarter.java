/*
 * Packs the price reply's currency and price, the ticket data and the payment mode into the
 * arguments of a new CcDirectPaymentFragment. It then shows that fragment through the activity,
 * which must implement Navigator or the cast fails.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.os.Bundle;

import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;

/**
 * Starts a LogPay direct payment (credit card, or PayPal express as mode 1) for the priced ticket.
 */
public class LogPayPurchaseStarter {

    private final String pin;
    private final boolean registered;

    public LogPayPurchaseStarter(String pin, boolean registered) {
        this.pin = pin;
        this.registered = registered;
    }

    public void start(Activity activity, PriceInquiry priceInfo, String ticketData, String paymentType) {
        Bundle args = new Bundle();
        if (registered) {
            // The PIN goes into the arguments only for a registered user; otherwise the key is
            // absent.
            args.putString("pin", pin);
        }
        // Any other payment type, null included, gives mode 0.
        args.putInt("mode", "DIRECT_PAYMENT_PAYPAL_EXPRESS".equals(paymentType) ? 1 : 0);
        args.putString("currency", priceInfo.getCurrency());
        args.putString("price", priceInfo.getPrice());
        args.putString("ticket", ticketData);
        CcDirectPaymentFragment fragment = new CcDirectPaymentFragment();
        fragment.setArguments(args);
        ((Navigator) activity).showFragment(fragment);
    }
}
