package de.norlalin.htd.android.lib;

import android.os.Bundle;

import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;
import de.norlalin.htd.android.lib.util.AppState;

/**
 * Page "Direktkauf": the credit-card direct payment of the ticket priced last. Opened as a page
 * without arguments, it takes price and currency from the last price inquiry.
 */
public class DirectPurchaseFragment extends CcDirectPaymentFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PriceInquiry priceInfo = AppState.getPriceInfo();
        if (getArguments() == null && priceInfo != null) {
            Bundle args = new Bundle();
            args.putString("currency", priceInfo.getCurrency());
            args.putString("price", priceInfo.getPrice());
            args.putString("ticket", getCurrentTicketName());
            setArguments(args);
        }
        super.onCreate(savedInstanceState);
    }
}
