// Stand-in for the maker's XmlElement (efm client library, not available): a small XML element tree that is
// built (name, text, attributes, children), parsed from a string and printed as compact XML.
package de.norlalin.efm.client.common.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlElement {

	private final String name;
	private String text;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<XmlElement> children = new ArrayList<>();

	public XmlElement(String name) {
		this(name, null);
	}

	public XmlElement(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void addChild(XmlElement child) {
		children.add(child);
	}

	public static XmlElement parse(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return convert(root);
		} catch (Exception e) {
			throw new IllegalArgumentException("no XML: " + xml, e);
		}
	}

	private static XmlElement convert(Element element) {
		XmlElement result = new XmlElement(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			result.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.addChild(convert((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (result.children.isEmpty() || text.toString().trim().length() > 0) {
			result.text = text.toString();
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if ((text == null || text.isEmpty()) && children.isEmpty()) {
			return out.append("/>").toString();
		}
		out.append('>');
		if (text != null) {
			out.append(escape(text));
		}
		for (XmlElement child : children) {
			out.append(child);
		}
		return out.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
