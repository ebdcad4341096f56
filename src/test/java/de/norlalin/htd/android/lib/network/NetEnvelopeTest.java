package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.sys4.lib.PinEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;

/**
 * The mserviceRequest envelope: process, ident (alias, scode and its type) and data.
 */
@RunWith(RobolectricTestRunner.class)
public class NetEnvelopeTest {

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	private static Element envelope(String payload, String secret, String userId, String pin, boolean simple) {
		MserviceRequest request = new MserviceRequest("generic.ChangePinProzess", payload, secret, userId, pin, simple);
		return XmlParser.parse(request.requestBody);
	}

	private static String text(Element root, String tag) {
		return root.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static void assertIdent(Element root, String alias, String scode, String type) {
		assertEquals(alias, text(root, "alias"));
		assertEquals(scode, text(root, "scode"));
		assertEquals(type, ((Element) root.getElementsByTagName("scode").item(0)).getAttribute("type"));
	}

	@Test
	public void identCarriesUserAndEncodedPin() {
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).setValue("uid", "01701234567");
		String md5 = new PinEncoder("1234").encode();

		Element root = envelope("<changePin>x</changePin>", null, null, "1234", false);
		assertEquals("generic.ChangePinProzess", ((Element) root.getElementsByTagName("process").item(0)).getAttribute("act"));
		assertIdent(root, "01701234567", md5, "2");
		assertEquals("x", text(root, "changePin"));
		assertEquals(32, md5.length());

		assertIdent(envelope("", null, "0815", md5, false), "0815", md5, "2");
		assertIdent(envelope("", null, null, null, false), "01701234567", "", "0");
		assertIdent(envelope("", null, "0815", "1234", true), "", "", "0");
	}

	@Test
	public void methodRequestCarriesThePayloadUnderTheMethod() {
		Element data = (Element) envelope("<x>1</x>", "getUserData", "0815", "1234", false)
				.getElementsByTagName("data").item(1);
		Element method = (Element) data.getFirstChild();
		assertEquals("getUserData", method.getTagName());
		assertEquals("x", method.getFirstChild().getNodeName());
		assertEquals("1", method.getTextContent());
	}
}
