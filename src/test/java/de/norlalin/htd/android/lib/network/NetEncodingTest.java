/*
 * Starts a StandInServer on a free port, stores its URL, and sends one MserviceRequest through
 * HttpSender with a test server URL configured and TEST_MODE on. The request should report
 * encryption mode 2, with an encoded body equal to the raw body. The server handler captures the
 * data XML so the test can compare it with what was sent. tearDown stops the server and clears the
 * configured server URL so later tests start without it.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * The wire encoding of a test server in test mode: PLAIN (the BASE64 and RC4 bodies go through the job tests).
 */
@RunWith(RobolectricTestRunner.class)
public class NetEncodingTest {

	private StandInServer server;
	/**
	 * A one-element array, so the handler lambda can store the received data for the test to read.
	 */
	private final String[] seen = new String[1];

	@Before
	public void setUp() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port; getUrl then reports the one chosen.
		server = StandInServer.start(0);
		ServerUrls.storeServerUrl(server.getUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		LibraryConfig.setServerUrl(null);
	}

	@Test
	public void testServerInTestModeGetsPlainXml() {
		server.register("generic.ListOrganisationProzess", r -> {
			seen[0] = r.dataXml;
			return "";
		});
		// Both the server URL and the TEST_MODE preference are set before the request is built.
		LibraryConfig.setServerUrl("https://dev.tickets.example");
		PrefsHelper.getPreferences().edit().putBoolean("TEST_MODE", true).commit();

		MserviceRequest request = new MserviceRequest("generic.ListOrganisationProzess", "<search>Köln</search>", null, "", null, false);
		assertEquals(2, request.getEncryptionMode());
		// In this mode the encoded body is the request body unchanged.
		assertEquals(request.requestBody, request.getEncodedBody());
		assertEquals("0", HttpSender.sendXml(request).getAttribute("error"));
		assertEquals("<search>Köln</search>", seen[0]);
	}
}
