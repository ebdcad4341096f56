/*
 * Reads the numeric child elements of a price-reply node into five masks by tag name: area, time,
 * user, qual and comf.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Values a price reply sets on the ticket (&lt;set&gt;), as bit masks; -1 = not set.
 */
public class FilterAttributes
{
	public long area = -1;
	public long time = -1;
	public long user = -1;
	public long quality = -1;
	public long comfort = -1;

	public FilterAttributes(Node node)
	{
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			// Text nodes and other non-element nodes are skipped; elements with unknown names are
			// parsed but their values are dropped.
			if (!(children.item(i) instanceof Element))
				continue;
			String name = children.item(i).getNodeName();
			// Long.parseLong throws NumberFormatException on non-numeric text, which ends the
			// whole construction.
			long value = Long.parseLong(children.item(i).getTextContent().trim());
			if (name.equals("area"))
				area = value;
			else if (name.equals("time"))
				time = value;
			else if (name.equals("user"))
				user = value;
			else if (name.equals("qual"))
				quality = value;
			else if (name.equals("comf"))
				comfort = value;
		}
	}
}
