/*
 * Models one saved payment method parsed from an XML node, holding its type, id, state data and an
 * optional card or bank account. parseXml fills the fields and sets a sort score based on which
 * nested element appeared. getPriority, getTitleRes, getDisplayName and getIconRes then derive
 * display data from those fields. Subclasses override these getters and parseXml, and equality
 * rests only on the payment id.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.BankAccountInfo;
import de.norlalin.htd.android.lib.logpay.settings.CreditCardInfo;
import java.util.Arrays;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentMethod implements Serializable {

    private String stateType;

    private String stateTime;
    private Boolean favorite = false;

    /**
     * Starts false and is only ever set from Boolean.parseBoolean, so isDefault never yields null
     * and the unboxing in getPriority cannot fail.
     */
    private Boolean defaultPayment = false;
    private Boolean settlement = false;

    private CreditCardInfo creditCard;
    private BankAccountInfo bankDetails;

    private String urlToInitiator;
    private String urlToCancel;

    private String paymentId;

    private String type;

    /**
     * Holds 90, 60 or 50 after parseXml depending on the nested elements, and 0 on an instance
     * built with the no-argument constructor.
     */
    private int sortScore;

    private String price;

    private String note;


    /**
     * Leaves every field at its default, for subclasses that parse the XML themselves.
     */
    public PaymentMethod() {

    }

    public PaymentMethod(Node n) {
        parseXml(n);
    }

    public String getPaymentId() {
        return paymentId;
    }

    public CreditCardInfo getCreditCard() {
        return creditCard;
    }

    public Boolean isDefault() {
        return defaultPayment;
    }

    public String getNote() {
        return note;
    }

    public int getPriority() {
        // A default method reports 5 whatever its kind, and the overwrite stays in sortScore for
        // later calls.
        if (isDefault()) {
            sortScore = 5;
        }

        return sortScore;
    }

    public String getType() {
        return type;
    }

    public int getTitleRes() {

        // Only PREPAY, POSTCC and MNO have their own titles; every other type, POSTDD for
        // instance, gets the lbl_bez_lev title.
        return type.equals("PREPAY") ? R.string.lbl_bez_prepaid :
                type.equals("POSTCC") ? R.string.lbl_bez_kk :
                        type.equals("MNO") ? R.string.lbl_mobile_billing : R.string.lbl_bez_lev;
    }

    public BankAccountInfo getBankDetails() {
        return bankDetails;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The euro sign is stripped and a decimal comma read as a point, so "12,50€" gives true and
     * "0,00€" gives false. Empty, null or unparsable text also gives false.
     */
    public boolean hasPrice() {
        try {
            return !TextUtils.isEmpty(price) && Float.parseFloat(price.replace("€", "").replace(',', '.')) > 0;
        } catch (Exception e) {
            return false;
        }
    }


    public void setPrice(String price) {
        this.price = price;
    }

    public String getDisplayName() {
        // The card's masked PAN wins when both a card and bank details were parsed; with neither,
        // the name is empty.
        if (creditCard != null) {
            return creditCard.getMaskedPan();
        } else if (bankDetails != null) {
            return bankDetails.getMaskedIban();
        }

        return "";
    }

    public int getIconRes() {
        // Returns 0 when the entry has no card, no bank details and is not PREPAY.
        if (creditCard != null) {
            return creditCard.getIssuerIconRes();
        } else if (bankDetails != null) {
            return R.drawable.ic_creditcard;
        } else if (type.equals("PREPAY")) {
            return R.drawable.prepaid;
        }

        return 0;
    }


    @Override
    public String toString() {
        // Leaves out price, note and bankDetails.
        return "ClassPojo [id = " + paymentId + ", creditCard = " + creditCard + ", stateType = " + stateType + ", isFavorite = " + favorite + ", urlToCancel = " + urlToCancel + ", type = " + type + ", isSettlement = " + settlement + ", stateTime = " + stateTime + ", urlToInitiator = " + urlToInitiator + "]";
    }


    public void parseXml(Node n) {

        // Descends into a child named paymentMethod when one exists, so either a wrapper node or
        // the entry node itself can be passed in.
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("paymentMethod")) {
                children = c.getChildNodes();
                break;
            }
        }
        // The base score is 90; the creditCard and bankDetails branches lower it to 60 or 50.
        sortScore = 90;
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            // Skips text and whitespace nodes between elements.
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;

            if (c.getNodeName().equals("stateType")) {
                stateType = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("stateTime")) {
                stateTime = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("type")) {
                type = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("id")) {
                paymentId = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("urlToInitiator")) {
                urlToInitiator = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("urlToCancel")) {
                urlToCancel = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("isFavorite")) {
                favorite = Boolean.parseBoolean(XmlTextUtils.getText(c));
            } else if (c.getNodeName().equals("isDefault")) {
                defaultPayment = Boolean.parseBoolean(XmlTextUtils.getText(c));
            } else if (c.getNodeName().equals("isSettlement")) {
                settlement = Boolean.parseBoolean(XmlTextUtils.getText(c));
            } else if (c.getNodeName().equals("creditCard")) {
                creditCard = new CreditCardInfo(c);
                // If both creditCard and bankDetails appear, whichever comes later in the document
                // sets the final score.
                sortScore = 60;
            } else if (c.getNodeName().equals("bankDetails")) {
                sortScore = 50;
                bankDetails = new BankAccountInfo(c);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentMethod that = (PaymentMethod) o;
        // Two entries with the same id are equal even if their other fields differ; hashCode
        // hashes the same id to match.
        return that.paymentId.equals(paymentId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{paymentId});
    }
}
