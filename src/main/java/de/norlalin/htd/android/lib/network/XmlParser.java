/*
 * Parses a string into a DOM root element, taking either XML text or Base64 of it, and returns
 * null when parsing fails.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

	public static Element parse(String xml) {
		Element returnValue = null;
		final DocumentBuilderFactory newInstace = DocumentBuilderFactory.newInstance();
		// The feature must be set on the factory before newDocumentBuilder; a parser without it is
		// used unchanged.
		try {
			// refuse documents with a DOCTYPE to keep external entities out
			newInstace.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (final ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			final DocumentBuilder newDocumentBuilder = newInstace.newDocumentBuilder();
			
			// input is Base64 encoded
			if(!xml.startsWith("<")) {
				// The decoded bytes are read with the platform default charset, unlike the
				// ISO-8859-1 that HttpSender uses.
				byte[] bytes = Base64Codec.decode(xml);
				xml = new String(bytes);
			}
	
			 returnValue = newDocumentBuilder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	
		} catch (final ParserConfigurationException e) {
			AppLog.error("HttpsResultHandler", "ParserConfigurationException");
		} catch (final IOException e) {
			AppLog.error("HttpsResultHandler", "IOException");
		} catch (final SAXException e) {
			AppLog.error("HttpsResultHandler", "SAXException");
		}
		// Null on parser errors; a null input is not caught and throws from startsWith.
		return returnValue;
	}
}
