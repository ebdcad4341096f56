package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The filter a price reply asks the user to choose (&lt;selection&gt;): the parameter it belongs
 * to, a title, a hint and a mask whose '1' positions are the offered values.
 */
public class TicketFilter
{
	private static final String[] NAMES = {"ts", "area", "time", "user", "comf", "qual"};

	private int id = -1;
	private String title = "";
	private String hint = "";
	private String selectionMask = "";

	public TicketFilter(Node node)
	{
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (!(children.item(i) instanceof Element))
				continue;
			String name = children.item(i).getNodeName();
			String text = children.item(i).getTextContent().trim();
			if (name.equals("id"))
				id = idForName(text);
			else if (name.equals("title"))
				title = text;
			else if (name.equals("hint"))
				hint = text;
			else if (name.equals("mask"))
				selectionMask = text;
		}
	}

	/** Parameter number of a filter name (ts, area, time, user, comf, qual) or of a number. */
	public static int idForName(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(name))
				return i;
		return Integer.parseInt(name);
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getHint()
	{
		return hint;
	}

	public String getSelectionMask()
	{
		return selectionMask;
	}
}
