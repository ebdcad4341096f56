/*
 * Parses a price-inquiry XML element into price strings, flags, permission texts and nested
 * selection and screen-set objects. The constructor scans the direct children once, taking each
 * value from its first child node. Getters then interpret these strings: zero and valid-price
 * checks, digit-only and dot-decimal forms, and a key-to-value map built from the permission
 * texts.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceInquiry
{
	private String price = "";
	private String currency = "";
	private String vfdText = "";
	private String tariffInfo = "";
	private Collection<String> permissions = new Vector<>();

	private TicketFilter selection = null;
	private FilterAttributes screenSet = null;
	/**
	 * Defaults to "0.0", which isValidPrice rejects, so hasServiceFee stays false until the
	 * element is present.
	 */
	private String serviceFee = "0.0";
	private String totalPrice = "";
	/**
	 * Empty means the element was absent, which isAvailable treats as available.
	 */
	private String available = "";
	private String fhgCode = "";
	private String paypalSinglePayment = "";

	public PriceInquiry(Node node)
	{
		if (node != null)
		{
			NodeList paramList = node.getChildNodes();
			for (int i = 0; i < paramList.getLength(); i++)
			{
				Node param = paramList.item(i);
				AppLog.debug("PreisAuskunft", "Found node " + param.getNodeName());
				// Tested apart from the else-if chain below, but no later branch matches this
				// name, so the node is used only here.
				if (param.getNodeName().compareTo("available") == 0)
					available = parseNodeText(param);

				if (param.getNodeName().compareTo("selection") == 0)
					selection = new TicketFilter(param);
				else if (param.getNodeName().compareTo("set") == 0)
					screenSet = new FilterAttributes(param);
				else if (param.getNodeName().compareTo("preis") == 0)
					price = parseNodeText(param);
				else if(param.getNodeName().compareTo("servicefee_mno") == 0)
					serviceFee = parseNodeText(param);
				else if(param.getNodeName().compareTo("total_price") == 0)
					totalPrice = parseNodeText(param);
				else if (param.getNodeName().compareTo("waehrung") == 0)
					currency = parseNodeText(param);
				else if (param.getNodeName().compareTo("vfdtext") == 0)
					vfdText = parseNodeText(param);	
				else if (param.getNodeName().compareTo("fhgCode") == 0)
					fhgCode = parseNodeText(param);
				else if (param.getNodeName().compareTo("paypalSinglePayment") == 0)
					paypalSinglePayment = parseNodeText(param);
				else if (param.getNodeName().compareTo("berechtigungen") == 0)
				{
					NodeList permissionList = param.getChildNodes();
					for (int j = 0; j < permissionList.getLength(); j++)
					{
						Node permission = permissionList.item(j);
						if (permission.getNodeName().compareTo("berechtigung") == 0)
							permissions.add(parseNodeText(permission));
					}
				}
				else if((paramList.item(i).getNodeName().compareTo("tarifinfo") == 0) && (paramList.item(i).getChildNodes().getLength()>0))
				{
					tariffInfo = paramList.item(i).getChildNodes().item(0).getNodeValue();
					tariffInfo = tariffInfo.replace("#br#","\n");
				}
			}
		}
	}

	private String parseNodeText(Node node)
	{
		// Takes the first child's value, or "" when the node has no children.
		return node.getChildNodes().getLength() > 0 ? node.getChildNodes().item(0).getNodeValue() : "";
	}

	public String getPrice()
	{
		return price;
	}

	public boolean isZeroPrice()
	{
        // Example: "0,00" becomes "000" and matches; an empty price leaves "", which fails because
        // at least one zero is required.
        String stringValue = price.replaceAll("[,.]", "");

        return stringValue.matches("[0]+");
	}

	public String getCurrency()
	{
		return currency;
	}

	public String getVfdText()
	{
		if (vfdText == null)
			vfdText = "";
		return vfdText;
	}
	
	public String getTariffInfo()
	{
		return tariffInfo;
	}

	public Collection<String> getPermissions()
	{
		return permissions;
	}

	/**
	 * Every permission feeds a single map, so the result always holds exactly one map, and a later
	 * duplicate key overwrites an earlier one. Example: "#3=Bike #4=Dog" gives key "3" to "Bike "
	 * (with the trailing space) and key "4" to "Dog".
	 */
	public Collection<HashMap<String, String>> getPermissionMaps()
	{
		HashMap<String, String> tmp = null;
		Collection<HashMap<String, String>> permissionMaps = new Vector<>();
		tmp = new HashMap<>();

		for (String permission : getPermissions())
		{
			Matcher matcher = Pattern.compile("#\\d+=[A-Za-z0-9\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u00FF0-9\\-_.:/ ]+").matcher(permission);
			while (matcher.find())
			{
				String[] parts = matcher.group().split("=");
				tmp.put(parts[0].replace("#", ""), parts[1]);
			}
		}
		permissionMaps.add(tmp);
		return permissionMaps;
	}

	public TicketFilter getSelection()
	{
		return selection;
	}

	public FilterAttributes getScreenSet()
	{
		return screenSet;
	}

	public boolean isAvailable()
	{
		// True for an absent element or the exact text "true".
		return available.length() == 0 || available.equals("true");
	}

	public String getFhgCode()
	{
		return fhgCode;
	}

	public boolean isPayPalSinglePayment()
	{
		return paypalSinglePayment.equals("true");
	}

	public String getPriceDigits()
	{
		// Example: "1.234,50" becomes "123450".
		return price.replaceAll("\\.", "").replaceAll(",", "");
	}
	
	public String getTotalPriceDotted() {
		// Example: "12,50" becomes "12.50".
		return totalPrice.replace(",", ".");
	}

	public String getServiceFee()
	{
		return serviceFee;
	}

	public boolean hasServiceFee()
	{
		return isValidPrice(serviceFee);
	}

	public static boolean isValidPrice(String price)
	{
		if(price == null)return false;
		long len = price.length();
		// Null, empty, "unknown", "0.0", "0.00" and "0,00" count as invalid; any other text is
		// accepted.
		return !(len == 0 || price.equals("unknown") || price.equals("0.0") || price.equals("0.00") || price.equals("0,00"));
	}

	public String getTotalPrice()
	{
		return totalPrice;
	}
}
