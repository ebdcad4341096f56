// Part of the ticket-server stand-in: its data (the XML and JSON files of stubs/standin/data, or of the folder
// -Dstandin.data names), read once per server; the accounts are changed in memory by the requests.
package standin.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInData {

	final File dir = new File(System.getProperty("standin.data", "stubs/standin/data"));
	private final Map<String, List<Element>> files = new HashMap<>();

	/** The elements under the root of data/NAME.xml. */
	public synchronized List<Element> all(String name) {
		List<Element> list = files.get(name);
		if (list == null) {
			list = new ArrayList<>();
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new File(dir, name + ".xml")).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						list.add((Element) n);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("stand-in data " + name + ": " + e);
			}
			files.put(name, list);
		}
		return list;
	}

	/** The element of data/NAME.xml whose attribute has this value, or null. */
	public Element find(String name, String attribute, String value) {
		for (Element e : all(name)) {
			if (e.getAttribute(attribute).equals(value)) {
				return e;
			}
		}
		return null;
	}

	public Element region(String kvp) {
		return find("regions", "id", kvp);
	}

	/** The region document (kvp/ID.json), or null for a region without one. */
	public String document(String kvp) {
		File file = new File(dir, "kvp/" + kvp + ".json");
		return file.isFile() ? new String(bytes(file), StandInServer.UTF8) : null;
	}

	/** A string value of the document's JSON, e.g. "version" (the first one of that name). */
	public static String json(String document, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(document);
		return m.find() ? m.group(1).trim() : "";
	}

	public byte[] bytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** The account of the request's alias; with a PIN (scode type 2) the PIN must match. */
	public Element user(StandInServer.Request r) throws StandInServer.Failure {
		Element user = find("users", "msisdn", r.alias);
		if (user == null) {
			throw new StandInServer.Failure(1, "Die Rufnummer " + r.alias + " ist nicht registriert.");
		}
		if ("2".equals(r.scodeType) && !user.getAttribute("pin").equalsIgnoreCase(r.scode)) {
			throw new StandInServer.Failure(1, "Die PIN ist falsch.");
		}
		return user;
	}

	/** The first element of the request's data, or null. */
	public static Element first(StandInServer.Request r) {
		return child(r.data, null);
	}

	static Element child(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The text of the first element of that name under parent, or "". */
	public static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** The element as XML text. */
	public static String xml(Element e) {
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Distance in km between two positions. */
	public static double km(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		return Math.hypot(x, Math.toRadians(lat2 - lat1)) * 6371;
	}

	public static double num(Element e, String attribute) {
		return Double.parseDouble(e.getAttribute(attribute));
	}
}
