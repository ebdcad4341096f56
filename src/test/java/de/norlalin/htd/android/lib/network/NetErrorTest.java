/*
 * Runs HttpSender.sendXml against a local JDK HttpServer that answers with a chosen status,
 * optional action header and body. The test checks that the sender turns these replies into an
 * mserviceResponse: unreachable, error, empty or cut-off replies become error 1 with the timeout
 * text, and the LOGOUT and UPDATE headers set their own code and message. Each send starts a new
 * server, and tearDown must stop it before the next send.
 */
package de.norlalin.htd.android.lib.network;

import com.sun.net.httpserver.HttpServer;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

/**
 * HttpSender turns every failed exchange into an mserviceResponse the app can read.
 */
@RunWith(RobolectricTestRunner.class)
public class NetErrorTest {

	/**
	 * Only the most recent server from send is kept here, so tearDown stops that one.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Answers every request with the status, the optional action header and the body. */
	private Element send(final int status, final String action, final String body) throws Exception {
		// Binds to loopback on port 0 so the system picks a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (action != null) {
				exchange.getResponseHeaders().set("action", action);
			}
			byte[] bytes = body.getBytes("UTF-8");
			// In the HttpServer API a length of -1 means no body, used for 204. For the empty 200
			// reply the length is 0, which means chunked encoding.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		ServerUrls.storeServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		return HttpSender.sendXml(new MserviceRequest("generic.ListOrganisationProzess", "", null, "", null, false));
	}

	/**
	 * Checks both the error attribute and the text of the first error element.
	 */
	private static void assertReply(Element reply, String code, String text) {
		assertEquals(code, reply.getAttribute("error"));
		assertEquals(text, reply.getElementsByTagName("error").item(0).getTextContent());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void unreachableServer_badGatewayEmptyOrBrokenReply_giveTheTimeoutReply() throws Exception {
		// The socket is bound and closed at once, so its port is very likely to have no listener.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServerUrls.storeServerUrl("http://127.0.0.1:" + closed.getLocalPort());
		assertReply(HttpSender.sendXml(new MserviceRequest("generic.ListOrganisationProzess", "", null, "", null, false)),
				"1", text(R.string.msg_Timeout));
		// Stops the server of the previous case; on the first call no server exists and nothing
		// happens.
		tearDown();
		// Even a well-formed reply with error 0 becomes the timeout reply when the status is 502.
		assertReply(send(502, null, "<?xml version=\"1.0\"?><mserviceResponse error=\"0\"><error/></mserviceResponse>"),
				"1", text(R.string.msg_Timeout));
		tearDown();
		assertReply(send(200, null, ""), "1", text(R.string.msg_Timeout));
		tearDown();
		assertReply(send(204, null, ""), "1", text(R.string.msg_Timeout));
		tearDown();
		// A reply cut off inside the root tag also gives the timeout reply.
		assertReply(send(200, null, "<?xml version=\"1.0\"?><mserviceResponse"), "1", text(R.string.msg_Timeout));
	}

	@Test
	public void replyWithoutXmlDeclarationIsReadAsIs() throws Exception {
		// Without an XML declaration the reply is used as sent, keeping error 4 and its text.
		assertReply(send(200, null, "<mserviceResponse error=\"4\"><error>Falsche PIN</error></mserviceResponse>"),
				"4", "Falsche PIN");
	}

	@Test
	public void actionHeaders_logoutEndsTheSession_updateAsksForANewVersion() throws Exception {
		// The action header decides the result and the body is ignored: LOGOUT gives error 10 with
		// the session-expired text, and UPDATE gives 0 with the update message.
		assertReply(send(200, "LOGOUT", "ignored"), "10", text(R.string.err_session_expired));
		tearDown();
		assertReply(send(200, "UPDATE", "ignored"), "0", text(R.string.msg_update_app));
	}
}
