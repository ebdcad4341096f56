package de.norlalin.htd.android.lib.pauswahl;

/**
 * Ticket purchase opened from the mobile-payment menu entry: the product selection.
 */
public class MobilePaymentPurchaseFragment extends ProductSelectionFragment {

    @Override
    public String getScreenName() {
        return "MobilePaymentPurchase";
    }
}
