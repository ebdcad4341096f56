/*
 * Static helpers that convert between objects and XML with Simple's Persister, and render DOM
 * nodes as strings. Each helper creates a new Persister or Transformer per call. Exceptions are
 * printed and swallowed, so a failure shows only in the return value: an empty string from toXml,
 * null from fromNode and fromXml, and whatever text was written from nodeToString.
 */
package de.norlalin.htd.android.lib.xml.util;

import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Node;

public final class XmlUtil {
	public static String toXml(Object object) {
		Serializer serializer = new Persister();
		StringWriter stringWriter = new StringWriter();
		String xml = "";
		try {
			serializer.write(object, stringWriter);
			xml = stringWriter.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return xml;
	}

	public static Object fromNode(Class clazz, Node node) {
		Serializer serializer = new Persister();
		try {
			// The node is rendered to text and then parsed again; if the transform fails, the read
			// gets partial or empty text and the method returns null.
			return serializer.read(clazz, nodeToString(node));
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	public static Object fromXml(Class clazz, String xml) {
		Serializer serializer = new Persister();
		try {
			return serializer.read(clazz, xml);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			te.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * An empty date string yields the current time instead of a parse attempt; any other string
	 * goes to DateFormatter.parse.
	 */
	public static Calendar toCalendar(String isoDateString) {
		if (StringUtils.isEmpty(isoDateString)) {
			return Calendar.getInstance();
		}
		return DateFormatter.parse(isoDateString);
	}
}
