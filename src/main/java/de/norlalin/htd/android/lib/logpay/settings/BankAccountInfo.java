/*
 * Builds a serializable record of bank account details from a DOM node. parseNode reads the text
 * of the holder, bank, sepa, bic, prenotification and iban elements, taken from the first
 * "bankDetails" child when there is one and otherwise from the node's own children. getMaskedIban
 * turns the result into a short display form.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BankAccountInfo implements Serializable {
	private String holder;

	private String bank;

	private String sepa;

	private String bic;

	private String prenotification;

	private String iban;

	public BankAccountInfo(Node node) {
		parseNode(node);
	}

	public String getHolder() {
		return holder;
	}

	public String getBank() {
		return bank;
	}

	public String getIban() {
		return iban;
	}

	@Override
	public String toString() {
		return "ClassPojo [holder = " + holder + ", bank = " + bank
				+ ", sepa = " + sepa + ", bic = " + bic + ", prenotification = "
				+ prenotification + ", iban = " + iban + "]";
	}

	/**
	 * Appends the last four IBAN characters to the bank name, e.g. "ABCD12345678" gives bank + "
	 * *5678". An IBAN shorter than four characters is shown whole, and a null IBAN leaves only the
	 * bank name and " *".
	 */
	public String getMaskedIban() {
		String tail = iban == null ? "" : iban.substring(Math.max(0, iban.length() - 4));
		return bank + " *" + tail;
	}

	/**
	 * The first loop stops at the first "bankDetails" child and swaps in its children; without
	 * one, the node's direct children are read instead. Text and other non-element nodes are
	 * skipped, a repeated element overwrites the earlier value, and a field whose element is
	 * missing keeps its previous value.
	 */
	public void parseNode(Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);

			if (item.getNodeName().equals("bankDetails")) {
				childNodes = item.getChildNodes();
				break;
			}
		}
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);

			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("sepa")) {
					sepa = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("holder")) {
					holder = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("iban")) {
					iban = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("bic")) {
					bic = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("prenotification")) {
					prenotification = XmlTextUtils.getText(item);
				} else if (item.getNodeName().equals("bank")) {
					bank = XmlTextUtils.getText(item);
				}
			}
		}
	}
}
