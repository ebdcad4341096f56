/*
 * Describes a direct payment option from its type code alone, setting a title string, icon and
 * score through a fixed switch over three codes. Equality and hashing use only the code, so two
 * instances built from the same code are interchangeable in sets and maps.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.support.v4.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import java.util.Arrays;

public class DirectPaymentMethod extends PaymentMethod {

    private int iconRes;

    private int titleRes = 0;

    private String typeCode;

    /**
     * Stays 100 for any code the switch does not handle; the handled codes set 70, 80 or 20.
     */
    private int score = 100;

    public DirectPaymentMethod(String key) {
        typeCode = key;
        // Codes outside these three leave titleRes and iconRes at 0; isKnownCode lists the same
        // three, so callers can check first.
        switch (key) {
            case "DIRECT_PAYMENT_CREDIT_CARD":
                titleRes = R.string.lbl_bez_kk;
                iconRes = R.drawable.ic_creditcard;
                score = 70;
                break;
            case "DIRECT_PAYMENT_MNO":
                titleRes = R.string.lbl_mobile_billing;
                iconRes = R.drawable.ic_mobilepayment;
                score = 80;
                break;
            case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
                titleRes = R.string.checkout_paypal;
                iconRes = R.drawable.ic_paypal_express;
                score = 20;
                break;
        }
    }

    @Override
    public String getType() {
        return typeCode;
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int getPriority() {
        return score;
    }

    public static boolean isKnownCode(String key){
        return key.equals("DIRECT_PAYMENT_MNO")
                || key.equals("DIRECT_PAYMENT_CREDIT_CARD")
                || key.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectPaymentMethod that = (DirectPaymentMethod) o;
        return ObjectsCompat.equals(typeCode, that.typeCode);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{typeCode});
    }
}
