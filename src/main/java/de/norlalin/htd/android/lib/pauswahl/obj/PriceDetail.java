/*
 * Reads one price-detail XML element into its price, currency, text, user fields and a list of
 * entitlement Tickets. The constructor fills everything in a single pass over the direct child
 * nodes, and getAgText builds a fallback description from the entitlements when no text was sent.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceDetail
{
	private String price = "";
	private String currency = "";
	private String agText = "";
	private String userName = "";
	private String userBirthDate = "";
	private String userKmType = "";

	private Collection<Ticket> entitlements = new Vector<>();

	/**
	 * Children are matched by exact node name and unknown ones are ignored; a null node leaves
	 * empty strings and an empty list.
	 */
	public PriceDetail(Node node)
	{
		if (node != null)
		{
			NodeList paramList = node.getChildNodes();
			for (int i = 0; i < paramList.getLength(); i++)
			{
				Node param = paramList.item(i);

				if (param.getNodeName().compareTo("preis") == 0)
					price = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("waehrung") == 0)
					currency = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("agText") == 0)
					agText = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("nutzerName") == 0)
					userName = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("nutzerBirthDate") == 0)
					userBirthDate = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("nutzerKMTyp") == 0)
					userKmType = XmlTextUtils.getText(param);
				else if (param.getNodeName().compareTo("berechtigungen") == 0)
				{
					NodeList ticketList = param.getChildNodes();
					for (int j = 0; j < ticketList.getLength(); j++)
					{
						Node permission = ticketList.item(j);
						// Only "berechtigung" nodes inside "berechtigungen" become Tickets.
						if (permission.getNodeName().compareTo("berechtigung") == 0)
						{
							entitlements.add(new Ticket(permission));
						}
					}
				}
			}
		}
	}

	/**
	 * @return Hauptfahrkartenpreis
	 */
	public String getPrice()
	{
		return price;
	}

	/**
	 * @return Waehrung
	 */
	public String getCurrency()
	{
		return currency;
	}

	/**
	 * @return AG-Beschreibung
	 */
	public String getAgText()
	{
		// An empty text is replaced by the entitlement descriptions joined with spaces and
		// trimmed, for example "A" and "B" give "A B". The result is stored, so later calls return
		// it directly.
		if (agText == null || agText.length() == 0)
		{
			for (Ticket ticket : entitlements)
			{
				agText += ticket.getDescription() + " ";
			}
			agText = agText.trim();
		}
		return agText;
	}

	/**
	 * @return Liste der zusaetzlichen Berechtigungen (optionale Paramter)
	 */
	public Collection<Ticket> getEntitlements()
	{
		// Returns the live collection, not a copy.
		return entitlements;
	}
}
