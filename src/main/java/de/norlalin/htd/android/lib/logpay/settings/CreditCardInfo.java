/*
 * Builds a serializable record of credit card details from a DOM node. parseNode reads the issuer,
 * holder, expiry, pan and crn elements, taken from the first "creditCard" child when there is one
 * and otherwise from the node's own children. The getters turn the result into a masked number and
 * an issuer icon.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreditCardInfo implements Serializable {
	private String holder;

	private String issuer;

	private String crn;

	private String cavv;

	private String expiry;

	private String pan;

	public CreditCardInfo(Node node) {
		parseNode(node);
	}

	public String getHolder() {
		return holder;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getPan() {
		return pan;
	}

	@Override
	public String toString() {
		return "ClassPojo [holder = " + holder + ", issuer = " + issuer
				+ ", crn = " + crn + ", cavv = " + cavv + ", expiry = "
				+ expiry + ", pan = " + pan + "]";
	}

	/**
	 * Matches the issuer exactly and case-sensitively against "VISA", "Mastercard" and "AmEx". Any
	 * other value, or null, gives 0, meaning no icon resource.
	 */
	public int getIssuerIconRes() {
		return "VISA".equals(issuer) ? R.drawable.visa
				: "Mastercard".equals(issuer) ? R.drawable.mastercard : "AmEx".equals(issuer) ? R.drawable.amex : 0;
	}

	/**
	 * For example, issuer "VISA" with pan "123456789012" gives "VISA *9012". A pan shorter than
	 * four characters is shown whole, and a null pan leaves only the issuer and " *".
	 */
	public String getMaskedPan() {
		return issuer + " *" + (pan == null ? "" : pan.substring(Math.max(0, pan.length() - 4)));
	}

	/**
	 * The first loop stops at the first "creditCard" child and reads its children; without one,
	 * the node's own children are read. Non-element nodes are skipped, a repeated element
	 * overwrites the earlier value, and missing elements leave their fields unchanged.
	 */
	public void parseNode(Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);

			if (item.getNodeName().equals("creditCard")) {
				childNodes = item.getChildNodes();
				break;
			}
		}
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);

			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("issuer")) {
					issuer = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("holder")) {
					holder = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("expiry")) {
					expiry = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("pan")) {
					pan = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("crn")) {
					crn = XmlTextUtils.getText(item);
				}
			}
		}
	}
}
