package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.network.HttpSender;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.network.XmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * AppState.handleResponse: the error state of every reply, and each process's data where its callers read it.
 */
@RunWith(RobolectricTestRunner.class)
public class StateResponseTest {

	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Field field = DatabaseHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		if (field.get(null) != null) {
			((DatabaseHelper) field.get(null)).close();
			field.set(null, null);
		}
		AppContext.setContext(RuntimeEnvironment.getApplication());
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		AppState.reset();
	}

	private static void handle(String act, String payload, String data) {
		AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"0\"><error></error><processes><process act=\"" + act
				+ "\"><data>" + data + "</data></process></processes></mserviceResponse>"), request(act, payload));
	}

	private static MserviceRequest request(String act, String payload) {
		return new MserviceRequest(act, payload, null, "", null, false);
	}

	@Test
	public void errorState_fromTheReplyTheTimeoutAndASuccess() throws Exception {
		AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"10\"><error>Sitzung abgelaufen</error></mserviceResponse>"),
				request("web.FetchPaymentMethodsProcess", ""));
		assertEquals("Sitzung abgelaufen", AppState.getLastError());
		assertEquals(10, AppState.getStatusMessage().getCode());

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServerUrls.storeServerUrl("http://127.0.0.1:" + closed.getLocalPort());
		MserviceRequest request = request("generic.GetKontostandProzess", "");
		AppState.handleResponse(HttpSender.sendXml(request), request);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_Timeout), AppState.getLastError());

		handle("generic.ChangePinProzess", "<changePin>x</changePin>", "");
		assertEquals("", AppState.getLastError());
		assertNull(AppState.getStatusMessage());
	}

	@Test
	public void orgListAndSearch_goToTheirGetters_andSurviveAnErrorReply() {
		handle("generic.ListOrganisationProzess", null,
				"<listOrganisation><organisation id=\"3\" name=\"Nordverbund\" listsToShowIn=\"Nord\"/></listOrganisation>");
		handle("generic.ListOrganisationProzess", "<search>Sued</search>",
				"<listOrganisation><organisation id=\"5\" name=\"Suedverbund\"/></listOrganisation>");
		AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"1\"><error>Zeitueberschreitung</error></mserviceResponse>"),
				request("generic.ListOrganisationProzess", null));

		assertEquals("Zeitueberschreitung", AppState.getLastError());
		assertEquals(1, AppState.getOrgList().size());
		assertEquals("Nordverbund", AppState.getOrgList().get(0).getName());
		assertEquals(5, AppState.getSearchResult().get(0).getOrgId());
	}

	@Test
	public void priceInquiry_andPurchaseSavesTheTicket() {
		handle("generic.PreisAuskunftProzess", "<fbe/>", "<preis>2,80</preis><waehrung>EUR</waehrung><available>true</available>");
		assertEquals("2,80", AppState.getPriceInfo().getPrice());
		assertEquals(true, AppState.getPriceInfo().isAvailable());

		handle("generic.TicketErwerbsProzess", "<fbe/>", "<preis>2,80</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung>"
				+ "<ticketID>T1</ticketID><beschreibung>Einzelticket A</beschreibung><sekundaerKvp>3</sekundaerKvp><pv>2000</pv>"
				+ "</berechtigung></berechtigungen>");
		assertEquals(1, AppState.getPurchaseResult().getEntitlements().size());
		assertEquals("Einzelticket A", db.getTicketById("T1").getDescription());
		assertEquals("", AppState.getPayId());
	}

	@Test
	public void login_storesKeyUidAndMsisdn() {
		handle("generic.FreischaltenProzess", null, "<key>K3y</key><uid>01701234567</uid><msisdn>01701234567</msisdn>");
		assertEquals("K3y", db.getValue("key"));
		assertEquals("01701234567", db.getValue("uid"));
		assertEquals("01701234567", PrefsHelper.getPreferences().getString("REG_MOB", ""));
	}
}
