/*
 * Reads one PayPal payment entry from an XML node and presents it through the PaymentMethod
 * interface. The constructor runs parseXml, which replaces the base parsing, so only the id,
 * billingAgreement and paypalEmail elements are read and the base class's own fields keep their
 * defaults. The billingAgreement flag decides both the type string and the score that getPriority
 * reports.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.support.v4.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PayPalPaymentMethod extends PaymentMethod {
    private String paymentId;
    private String paypalEmail;
    private String agreementType;
    private boolean billingAgreement;

    /**
     * 10 for an express entry, 20 for a billing agreement, and 0 when no billingAgreement element
     * was present.
     */
    private int sortScore2;


    public PayPalPaymentMethod(Node node) {
        parseXml(node);
    }

    @Override
    public String getType() {
        return agreementType;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_paypal_logo;
    }

    @Override
    public void parseXml(Node n) {
        // If the node has a child named paymentMethod, its children are read instead; otherwise
        // the node's own children are.
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("paymentMethod")) {
                children = c.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            if (c.getNodeName().equals("id")) {
                paymentId = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("billingAgreement")) {
                billingAgreement = Boolean.parseBoolean(XmlTextUtils.getText(c));
                sortScore2 = billingAgreement ? 20 : 10;
                agreementType = billingAgreement ? "PAYPAL_BILLING_AGREEMENT" : "PAYPAL_USER_EXPRESS";
            } else if (c.getNodeName().equals("paypalEmail")) {
                paypalEmail = XmlTextUtils.getText(c);
            }
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.lbl_paypal;
    }

    @Override
    public String getDisplayName() {
        // Express entries show an empty name; only billing agreements expose the email.
        return agreementType.equals("PAYPAL_BILLING_AGREEMENT") ? paypalEmail : "";
    }

    @Override
    public String getPaymentId() {
        return paymentId;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    @Override
    public int getPriority() {
        // isDefault reads the base-class flag, which this class's parseXml never sets.
        if (isDefault()) {
            sortScore2 = 5;
        }

        return sortScore2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayPalPaymentMethod that = (PayPalPaymentMethod) o;
        return ObjectsCompat.equals(paymentId, that.paymentId)
                && ObjectsCompat.equals(agreementType, that.agreementType)
                && ObjectsCompat.equals(paypalEmail, that.paypalEmail);
    }

    @Override
    public int hashCode() {
        // Folds in the base hash, which covers the base class's own paymentId field rather than
        // the one this class parses.
        return ObjectsCompat.hash(super.hashCode(), paymentId, agreementType, paypalEmail);
    }
}
