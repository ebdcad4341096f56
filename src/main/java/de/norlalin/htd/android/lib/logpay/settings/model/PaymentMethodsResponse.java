/*
 * Parses a fetch-payment-methods reply into account state, flags and three lists of payment
 * entries. parseXml steps into the fetchPaymentMethodsResponse element if present and copies
 * scalar elements into fields. It hands each entry node to PaymentMethod or PayPalPaymentMethod
 * for its own parsing. The query methods then count entries by type, search the PayPal list, or
 * merge all lists for display.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentMethodsResponse {
    private String stateType;

    private String stateTime;

    private String accountBalanceValue;

    private String accountBalanceTime;


    private String paymentMethodType;

    private String paymentMethodLabel;

    private String paymentMethodValid;

    private boolean containsDirectDebitMethod;

    private boolean containsPayPalMethod;

    /**
     * Filled from paymentMethod elements sitting directly under the response. The getter hands out
     * this list itself, so changes made by callers show up in the type counts below.
     */
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();

    /**
     * Filled from every element child of RecentPaymentMethods, whatever its name.
     */
    private ArrayList<PaymentMethod> recentPaymentMethods = new ArrayList<>();
    private ArrayList<PayPalPaymentMethod> paypalPaymentMethods = new ArrayList<>();


    public PaymentMethodsResponse(Node n) {
        parseXml(n);
    }


    public void parseXml(Node n) {
        // Without a fetchPaymentMethodsResponse child, the node's own children are read as the
        // response body.
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("fetchPaymentMethodsResponse")) {
                children = c.getChildNodes();
                break;
            }
        }

        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            // Text nodes between elements are skipped here and in both nested loops.
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;

            if (c.getNodeName().equals("stateType")) {
                stateType = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("stateTime")) {
                stateTime = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("accountBalanceValue")) {
                accountBalanceValue = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("accountBalanceTime")) {
                accountBalanceTime = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("paymentMethodType")) {
                paymentMethodType = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("paymentMethodLabel")) {
                paymentMethodLabel = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("paymentMethodValid")) {
                paymentMethodValid = XmlTextUtils.getText(c);
            } else if (c.getNodeName().equals("containsDDMethod")) {
                containsDirectDebitMethod = Boolean.parseBoolean(XmlTextUtils.getText(c));
            }  else if (c.getNodeName().equals("containsPPMethod")) {
                containsPayPalMethod = Boolean.parseBoolean(XmlTextUtils.getText(c));
            } else if (c.getNodeName().equals("paymentMethod")) {
                // The entry node itself is passed; PaymentMethod.parseXml reads its children
                // unless it finds a further paymentMethod child inside.
                PaymentMethod pm = new PaymentMethod(c);
                paymentMethods.add(pm);
            } else if (c.getNodeName().equals("RecentPaymentMethods")) {
                for (int j = 0; j < c.getChildNodes().getLength(); j++) {
                    Node node = c.getChildNodes().item(j);
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                    PaymentMethod pm = new PaymentMethod(node);
                    recentPaymentMethods.add(pm);
                }
            } else if (c.getNodeName().equals("paypalPaymentMethods")) {
                for (int j = 0; j < c.getChildNodes().getLength(); j++) {
                    Node node = c.getChildNodes().item(j);
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                    // Each element child becomes a PayPal entry whose type and score come from its
                    // billingAgreement element.
                    PayPalPaymentMethod pm = new PayPalPaymentMethod(node);
                    paypalPaymentMethods.add(pm);
                }
            }
        }
    }

    public String getAccountBalanceValue() {
        return accountBalanceValue;
    }

    public boolean containsPayPal(){
        return containsPayPalMethod;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public ArrayList<PayPalPaymentMethod> getPaypalPaymentMethods() {
        return paypalPaymentMethods;
    }

    public ArrayList<PaymentMethod> getAllPaymentMethods() {
        // Builds a new list on each call in the order recent, regular, PayPal. Entries that
        // compare equal are not removed, so an id present in both the recent and regular lists
        // appears twice.
        ArrayList<PaymentMethod> allPayments = new ArrayList<>(recentPaymentMethods);
        allPayments.addAll(paymentMethods);
        allPayments.addAll(paypalPaymentMethods);
        return allPayments;
    }

    public boolean hasEnoughPostDirectDebit(){
        // Counts only the regular list: with four POSTDD entries this is false, with five it is
        // true.
        return hasAtLeastMethodsOfType("POSTDD", 5);
    }

    public boolean hasPayPalMethodOfType(String type) {
        if (paypalPaymentMethods != null && !paypalPaymentMethods.isEmpty()) {
            for (PayPalPaymentMethod paymentMethod : paypalPaymentMethods) {
                // Stops at the first match; the type is PAYPAL_BILLING_AGREEMENT or
                // PAYPAL_USER_EXPRESS as set during parsing.
                if (paymentMethod.getType().equals(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasBillingAgreementAndExpress() {
        // True only when the PayPal list holds at least one entry of each kind, for example one
        // billing agreement and one express entry.
        return hasPayPalMethodOfType("PAYPAL_BILLING_AGREEMENT")
                && hasPayPalMethodOfType("PAYPAL_USER_EXPRESS");
    }

    private boolean hasAtLeastMethodsOfType(String type, int size) {
        Iterable<PaymentMethod> methods = getPaymentMethods();
        if (methods != null) {
            int counted = 0;
            for (PaymentMethod method : methods) {
                // Calling equals on the given type tolerates entries whose type is null; they are
                // simply not counted.
                if (type.equals(method.getType())) {
                    counted++;
                }
            }

            // Recent and PayPal entries never count toward the threshold.
            if (counted >= size){
                return true;
            }
        }

        return false;
    }

    public boolean hasEnoughPostCreditCard() {
        // Applies the same five-entry threshold as direct debit, to POSTCC.
        return hasAtLeastMethodsOfType("POSTCC", 5);
    }

    /**
     * An account holds one prepaid balance: true once a PREPAY entry is among the regular methods.
     */
    public boolean hasPrepaid() {
        return hasAtLeastMethodsOfType("PREPAY", 1);
    }


    @Override
    public String toString() {
        // Leaves out the three entry lists.
        return "[accountBalanceTime = " + accountBalanceTime + ", stateType = " + stateType + ", accountBalanceValue = " + accountBalanceValue + ", containsPPMethod = " + containsPayPalMethod + ", paymentMethodValid = " + paymentMethodValid + ", stateTime = " + stateTime + ", paymentMethodType = " + paymentMethodType + ", paymentMethodLabel = " + paymentMethodLabel + ", containsDDMethod = " + containsDirectDebitMethod + "]";
    }
}
