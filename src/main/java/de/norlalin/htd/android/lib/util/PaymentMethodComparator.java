package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

import java.util.Comparator;

/**
 * Orders payment methods by priority, highest (the default method) first.
 */
public class PaymentMethodComparator implements Comparator<PaymentMethod> {

    @Override
    public int compare(PaymentMethod a, PaymentMethod b) {
        return b.getPriority() - a.getPriority();
    }
}
