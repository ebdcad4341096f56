package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.Base64Codec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The wire encodings: BASE64 "tag#..." bodies, RC4 under the key the server issued, PLAIN in test mode.
 */
@RunWith(RobolectricTestRunner.class)
public class NetEncodingTest {

	private StandInServer server;
	private final StandInServer.Request[] seen = new StandInServer.Request[1];

	@Before
	public void setUp() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		server = StandInServer.start(0);
		ServerUrls.storeServerUrl(server.getUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		LibraryConfig.setServerUrl(null);
		EncryptionManager.getInstance().clear();
	}

	@Test
	public void base64BodyIsVersionTagAndEncodedEnvelope() {
		MserviceRequest request = new MserviceRequest("generic.ListOrganisationProzess", "<search>Köln</search>", null, "", null, false);
		String body = request.getEncodedBody();

		assertEquals(0, request.getEncryptionMode());
		String tag = PrefsHelper.getVersionTag(VersionInfo.getInstance(RuntimeEnvironment.getApplication()).getAppVersion());
		assertEquals(tag, body.substring(0, body.indexOf('#')));
		assertEquals(request.requestBody, new String(Base64Codec.decode(body.substring(body.indexOf('#') + 1))));
	}

	@Test
	public void encryptedProcessTravelsUnderTheIssuedKey() {
		server.register("generic.ChangePinProzess", r -> {
			seen[0] = r;
			return "";
		});
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.setValue("uid", "01701234567");
		db.setValue("key", server.issueKey("01701234567"));
		EncryptionManager.getInstance().loadCredentials();

		MserviceRequest request = new MserviceRequest("generic.ChangePinProzess", "<changePin>ä</changePin>", null, null, "1234", false);
		assertEquals(1, request.getEncryptionMode());
		assertFalse(request.getEncodedBody().contains("changePin"));

		Element reply = HttpSender.sendXml(request);
		assertEquals("0", reply.getAttribute("error"));
		assertEquals("01701234567", seen[0].alias);
		assertEquals("<changePin>ä</changePin>", seen[0].dataXml);
	}

	@Test
	public void testServerInTestModeGetsPlainXml() {
		server.register("generic.ListOrganisationProzess", r -> {
			seen[0] = r;
			return "";
		});
		LibraryConfig.setServerUrl("https://dev.tickets.example");
		PrefsHelper.getPreferences().edit().putBoolean("TEST_MODE", true).commit();

		MserviceRequest request = new MserviceRequest("generic.ListOrganisationProzess", "<search>Köln</search>", null, "", null, false);
		assertEquals(2, request.getEncryptionMode());
		assertEquals(request.requestBody, request.getEncodedBody());
		assertEquals("0", HttpSender.sendXml(request).getAttribute("error"));
		assertEquals("<search>Köln</search>", seen[0].dataXml);
	}
}
