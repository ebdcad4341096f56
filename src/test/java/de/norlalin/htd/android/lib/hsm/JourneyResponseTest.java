/*
 * Feeds an auskunftProzessResponse element directly to the static AuskunftResponseHandler, then
 * reads back its Verbindung list. The test checks titles, the earlier and later departure times,
 * legs, vehicles, real and planned times, stopovers and the realtime flag. setUp resets the
 * handler's static state and sets pv to 2000 before each parse, so one test's result cannot reach
 * the next.
 */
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
 * A connection reply as the handler turns it into connections and legs: planned and real times, stopovers, a
 * walk and the realtime flag (the stand-in's legs carry no walks or delays).
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyResponseTest {

	/**
	 * Parses the string with the JDK DOM parser and returns the root element, as the handler
	 * expects.
	 */
	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/**
	 * The tag names the role of the stop (von, nach or via). datumZeit carries the real time and
	 * datumZeitSoll the planned one. When real is null both time elements are left out, as for the
	 * via stop.
	 */
	private static String stop(String tag, String name, String id, String real, String plan) {
		return "<" + tag + "><ortText>Köln</ortText><typ>4</typ><haltestelleText>" + name + "</haltestelleText><haltestelleId>" + id
				+ "</haltestelleId>" + (real == null ? "" : "<datumZeit>" + real + "</datumZeit><datumZeitSoll>" + plan + "</datumZeitSoll>")
				+ "</" + tag + ">";
	}

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		// reset runs before each parse so connections from an earlier reply are not kept.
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

		// The second verbindung holds only a title and is still counted, giving 2.
		List<Verbindung> verbindungen = AuskunftResponseHandler.getVerbindungen();
		assertEquals(2, verbindungen.size());
		Verbindung first = verbindungen.get(0);
		assertEquals("08:05 - 08:40 | 1 Umstieg", first.getTitle());
		// Earlier and later times come from datumZeitFruehereFahrt and datumZeitSpaetereFahrt and
		// are formatted as hours and minutes.
		assertEquals("07:55", DateFormatter.formatTime(first.getFrueher()));
		assertEquals("08:15", DateFormatter.formatTime(first.getSpaeter()));

		List<Teilstrecke> legs = first.getTeilstrecken();
		assertEquals(2, legs.size());
		Teilstrecke tram = legs.get(0);
		assertEquals("16", tram.getVehicle().getLine());
		// The code 4 in the reply matches Vehicle.ID_STRASSEN_BAHN.
		assertEquals(Vehicle.ID_STRASSEN_BAHN, tram.getVehicle().getTypeCode());
		// The point text joins ortText and haltestelleText: "Köln Neumarkt".
		assertEquals("Köln Neumarkt", tram.getStart().getPointText());
		assertEquals("08:07", DateFormatter.formatTime(tram.getTimeStartReal()));
		assertEquals("08:05", DateFormatter.formatTime(tram.getTimeStartPlan()));
		// The arrival plan is 08:18 while the real arrival is 08:20; this reads datumZeitSoll of
		// the nach stop.
		assertEquals("08:18", DateFormatter.formatTime(tram.getTimeZielPlan()));
		assertEquals(1, tram.getZwischenhalte().size());
		// The via element becomes a single stopover whose point is the stop name alone, without
		// the place.
		assertEquals("Appellhofplatz", tram.getZwischenhalte().get(0).getPoint());
		assertTrue(tram.isEchtzeitauskunft());
		// The leg with <fussweg/> and no fahrzeug gets the walk type code. Having no
		// istEchtzeitauskunft element, it reports no realtime data.
		assertEquals(Vehicle.ID_FUSSWEG, legs.get(1).getVehicle().getTypeCode());
		assertFalse(legs.get(1).isEchtzeitauskunft());
	}
}
