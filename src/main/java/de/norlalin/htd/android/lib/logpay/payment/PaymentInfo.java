/*
 * Holds the fields of a checkout payment response, filled from a DOM node at construction. parse
 * accepts either the checkoutPaymentResponse element's parent or the element itself, then copies
 * the text of known child elements into fields. Unknown elements are skipped, and absent ones
 * leave fields null or false.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.util.XmlTextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentInfo {
	private String paymentId;
	private String accountAlias;
	private String accountMd5;
	private String redirectUrl;
	private boolean needToCheckout;

	public String getPaymentId() {
		return paymentId;
	}

	public String getAccountAlias() {
		return accountAlias;
	}

	public String getAccountMd5() {
		return accountMd5;
	}

    public String getRedirectUrl() {
		return redirectUrl;
	}

	public boolean getNeedToCheckout() {
		return needToCheckout;
	}

	public PaymentInfo(Node checkoutPaymentResponse) { parse(checkoutPaymentResponse); }

	@Override
	public String toString() {
		// needToCheckout is not included in this text.
		return "[paymentId = " + paymentId + ", accountAlias = " + accountAlias + ", accountMd5 = " + accountMd5 + ", redirectUrl = " + redirectUrl + "]";
	}

	/**
	 * Calling parse again overwrites only the fields present in the new node and keeps the rest.
	 */
	public void parse(Node checkoutPaymentResponse) {
		NodeList nodeList = checkoutPaymentResponse.getChildNodes();
		// descend into <checkoutPaymentResponse> if it is a child node
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Only the first matching child is used; for
			// <root><checkoutPaymentResponse>…</checkoutPaymentResponse></root> its children are
			// read, otherwise the given node's own children are.
			if (node.getNodeName().equals("checkoutPaymentResponse")) {
				nodeList = node.getChildNodes();
				break;
			}
		}
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Text and whitespace nodes between elements are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A repeated element overwrites the earlier value. needToCheckout is true only for
				// the text "true" in any case; other or missing text gives false.
				if (node.getNodeName().equals(
                        ("accountAlias")))
					accountAlias = XmlTextUtils.getText(node);
				else if (node.getNodeName().equals(
                        ("accountMd5")))
					accountMd5 = XmlTextUtils.getText(node);
				else if (node.getNodeName().equals(
                        ("paymentId")))
					paymentId = XmlTextUtils.getText(node);
				else if (node.getNodeName().equals(
                        ("redirectUrl")))
					redirectUrl = XmlTextUtils.getText(node);
				else if (node.getNodeName().equals(
                        ("needToCheckout")))
					needToCheckout = Boolean.parseBoolean(XmlTextUtils.getText(node));
			}
		}
	}
}
