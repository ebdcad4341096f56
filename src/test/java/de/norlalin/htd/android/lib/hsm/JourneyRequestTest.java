package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The &lt;inf&gt; requests of the journey planner and the departure monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyRequestTest {

	private final Calendar date = Calendar.getInstance();

	private static Point stop(String name, String id) {
		return new Point.PointBuilder().withOrtText("Köln").withHaltestelleText(name).withHaltestelleId(id).withTyp(4).withPv(2000).build();
	}

	private static String text(Element inf, String name) {
		NodeList nodes = inf.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		AuskunftResponseHandler.reset();
		AuskunftResponseHandler.setPv(2000);
		date.set(2024, Calendar.MAY, 3, 8, 5, 0);
	}

	@Test
	public void connectionRequestCarriesStartDestinationDateAndArrival() throws Exception {
		AuskunftResponseHandler.setStart(stop("Neumarkt", "100"));
		AuskunftResponseHandler.setZiel(stop("Dom/Hbf", "200"));
		AuskunftResponseHandler.setDateTime(date);
		AuskunftResponseHandler.setArrivalMode(true);

		Element inf = JourneyResponseTest.parse(AuskunftResponseHandler.buildRequest(
				AuskunftResponseHandler.buildOptionen(RuntimeEnvironment.getApplication())).toString());

		assertEquals("inf", inf.getTagName());
		assertEquals("vba", text(inf, "rqp"));
		assertEquals("Köln", text(inf, "ortVon"));
		assertEquals("Neumarkt", text(inf, "hstVon"));
		assertEquals("Köln", text(inf, "ortNach"));
		assertEquals("Dom/Hbf", text(inf, "hstNach"));
		assertEquals("4", text(inf, "nachTyp"));
		assertEquals("2024-05-03", text(inf, "datum"));
		assertEquals("08:05", text(inf, "zeit"));
		assertEquals("true", text(inf, "isArrival"));
	}

	@Test
	public void liveDepartureRequestSendsTheStopWithDateAndADummyDestination() throws Exception {
		// live mode (HsmParamsFragment's toggle), the request as HsmResultFragment.loadResults builds it
		AuskunftResponseHandler.setRestrictFlag(true);
		Element inf = JourneyResponseTest.parse(AuskunftResponseHandler.buildRequest(new AusknftRequestBuilder.Builder()
				.setOrigin("hsm").setMode(1).setStart(stop("Neumarkt", "100")).setArrival(false).setDateTime(date)
				.setUsage(1).setOrtHst(false).build()).toString());

		assertEquals("hsm", text(inf, "rqp"));
		assertEquals("Neumarkt", text(inf, "hstVon"));
		assertEquals("dummy", text(inf, "hstNach"));
		assertEquals("2024-05-03", text(inf, "datum"));
		assertEquals("false", text(inf, "isArrival"));
		assertEquals("true", text(inf, "liveData"));
		assertEquals(1, AuskunftResponseHandler.getUsage());
	}
}
