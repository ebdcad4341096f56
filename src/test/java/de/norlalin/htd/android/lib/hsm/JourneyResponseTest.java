package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.DateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replies of the journey planner, the departure monitor and the place resolution as the handler
 * turns them into connections, departures and candidate points.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyResponseTest {

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private static String stop(String tag, String name, String id, String real, String plan) {
		return "<" + tag + "><ortText>Köln</ortText><typ>4</typ><haltestelleText>" + name + "</haltestelleText><haltestelleId>" + id
				+ "</haltestelleId>" + (real == null ? "" : "<datumZeit>" + real + "</datumZeit><datumZeitSoll>" + plan + "</datumZeitSoll>")
				+ "</" + tag + ">";
	}

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		AuskunftResponseHandler.reset();
		AuskunftResponseHandler.setPv(2000);
	}

	@Test
	public void connectionReplyGivesConnectionsWithLegs() throws Exception {
		AuskunftResponseHandler.handleAuskunftResponse(parse("<auskunftProzessResponse><verbindungen>"
				+ "<verbindung><titel>08:05 - 08:40 | 1 Umstieg</titel><teilstrecken>"
				+ "<teilstrecke><fahrzeug><fahrzeugtypText>Straßenbahn</fahrzeugtypText><fahrzeugtypCode>4</fahrzeugtypCode>"
				+ "<linieText>16</linieText><richtungText>Niehl</richtungText></fahrzeug>"
				+ stop("von", "Neumarkt", "100", "2024-05-03T08:07:00", "2024-05-03T08:05:00")
				+ stop("nach", "Dom/Hbf", "200", "2024-05-03T08:20:00", "2024-05-03T08:18:00")
				+ stop("via", "Appellhofplatz", "150", null, null)
				+ "<istEchtzeitauskunft>true</istEchtzeitauskunft></teilstrecke>"
				+ "<teilstrecke><fussweg/>" + stop("von", "Dom/Hbf", "200", "2024-05-03T08:20:00", "2024-05-03T08:20:00")
				+ stop("nach", "Breslauer Platz", "300", "2024-05-03T08:40:00", "2024-05-03T08:40:00") + "</teilstrecke>"
				+ "</teilstrecken><datumZeitFruehereFahrt>2024-05-03T07:55:00</datumZeitFruehereFahrt>"
				+ "<datumZeitSpaetereFahrt>2024-05-03T08:15:00</datumZeitSpaetereFahrt></verbindung>"
				+ "<verbindung><titel>08:15 - 08:50</titel></verbindung></verbindungen></auskunftProzessResponse>"));

		List<Verbindung> verbindungen = AuskunftResponseHandler.getVerbindungen();
		assertEquals(2, verbindungen.size());
		Verbindung first = verbindungen.get(0);
		assertEquals("08:05 - 08:40 | 1 Umstieg", first.getTitle());
		assertEquals("07:55", DateFormatter.formatTime(first.getFrueher()));
		assertEquals("08:15", DateFormatter.formatTime(first.getSpaeter()));

		List<Teilstrecke> legs = first.getTeilstrecken();
		assertEquals(2, legs.size());
		Teilstrecke tram = legs.get(0);
		assertEquals("16", tram.getVehicle().getLine());
		assertEquals(Vehicle.ID_STRASSEN_BAHN, tram.getVehicle().getTypeCode());
		assertEquals("Köln Neumarkt", tram.getStart().getPointText());
		assertEquals("08:07", DateFormatter.formatTime(tram.getTimeStartReal()));
		assertEquals("08:05", DateFormatter.formatTime(tram.getTimeStartPlan()));
		assertEquals("08:18", DateFormatter.formatTime(tram.getTimeZielPlan()));
		assertEquals(1, tram.getZwischenhalte().size());
		assertEquals("Appellhofplatz", tram.getZwischenhalte().get(0).getPoint());
		assertTrue(tram.isEchtzeitauskunft());
		assertEquals(Vehicle.ID_FUSSWEG, legs.get(1).getVehicle().getTypeCode());
		assertFalse(legs.get(1).isEchtzeitauskunft());
	}

	@Test
	public void departureReplyGivesDepartures() throws Exception {
		AuskunftResponseHandler.handleAbfahrtsMonitor(parse("<hstmonProzessResponse><abfahrtsmonitor>"
				+ "<abfahrt><datumZeit>2024-05-03T08:07:00</datumZeit><datumZeitFruehereFahrt>2024-05-03T07:57:00</datumZeitFruehereFahrt>"
				+ "<istEchtzeitauskunft>true</istEchtzeitauskunft><fahrzeug><fahrzeugtypCode>1</fahrzeugtypCode><linieText>136</linieText>"
				+ "<richtungText>Zollstock</richtungText></fahrzeug>" + stop("haltestelle", "Neumarkt", "100", null, null) + "</abfahrt>"
				+ "<abfahrt><datumZeit>2024-05-03T08:12:00</datumZeit><fahrzeug><fahrzeugtypCode>4</fahrzeugtypCode>"
				+ "<linieText>9</linieText><richtungText>Sülz</richtungText></fahrzeug></abfahrt>"
				+ "<disturbanceMessage></disturbanceMessage></abfahrtsmonitor></hstmonProzessResponse>"));

		List<Abfahrt> abfahrten = AuskunftResponseHandler.getAbfahrten();
		assertEquals(2, abfahrten.size());
		Abfahrt bus = abfahrten.get(0);
		assertEquals("136", bus.getVehicle().getLine());
		assertEquals("Zollstock", bus.getVehicle().getDirection());
		assertEquals("08:07", DateFormatter.formatTime(bus.getDateTime()));
		assertEquals("07:57", DateFormatter.formatTime(bus.getEarlierDateTime()));
		assertTrue(bus.isRealtime());
		assertEquals("Köln Neumarkt", bus.getStopPoint().getPointText());
		assertFalse(abfahrten.get(1).isRealtime());
		assertTrue(AuskunftResponseHandler.getStartPoints().isEmpty());
	}

	@Test
	public void ambiguousStopGivesAListAndASingleStopIsResolved() throws Exception {
		// the place screen's resolution request: single-field mode, start point
		AuskunftResponseHandler.setFavoriteMode(true);
		AuskunftResponseHandler.buildRequest(new AusknftRequestBuilder.Builder().setOrigin("vba").setMode(1)
				.setStart(AuskunftResponseHandler.getStart()).setOrtHst(true).build());

		AuskunftResponseHandler.handleAuskunftResponse(parse("<auskunftProzessResponse><start>"
				+ stop("itemMitOrt", "Neumarkt", "100", null, null) + stop("itemMitOrt", "Neumarkt/Gürzenich", "101", null, null)
				+ "</start></auskunftProzessResponse>"));
		assertEquals(2, AuskunftResponseHandler.getStartPoints().size());
		assertFalse(AuskunftResponseHandler.isStartSet());

		AuskunftResponseHandler.handleAuskunftResponse(parse("<auskunftProzessResponse><start>"
				+ stop("itemMitOrt", "Neumarkt", "100", null, null) + "</start></auskunftProzessResponse>"));
		assertTrue(AuskunftResponseHandler.isStartSet());
		assertEquals("Köln Neumarkt", AuskunftResponseHandler.getStart().getPointText());

		// the destination screen: a single destination becomes the destination, not the start
		AuskunftResponseHandler.buildRequest(new AusknftRequestBuilder.Builder().setOrigin("vba").setMode(2)
				.setStart(AuskunftResponseHandler.getZiel()).setOrtHst(true).build());
		AuskunftResponseHandler.handleAuskunftResponse(parse("<auskunftProzessResponse><start>"
				+ stop("itemMitOrt", "Dom/Hbf", "200", null, null) + "</start></auskunftProzessResponse>"));
		assertTrue(AuskunftResponseHandler.isZielSet());
		assertEquals("Köln Dom/Hbf", AuskunftResponseHandler.getZiel().getPointText());
		assertEquals("Köln Neumarkt", AuskunftResponseHandler.getStart().getPointText());
	}
}
