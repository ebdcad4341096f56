/*
 * Checks the journey planner against the test server. enterStartAndDestination fills both stops,
 * the search opens VbaOverviewFragment, and row() and connection() turn the list and the asked
 * time into comparable strings. Expected rows are computed from the time the screen prefills
 * rather than fixed, because connections leave every ten minutes from the next full ten and take
 * 26 minutes. The tests also cover paging, the favourite star, the history, arrival mode, the
 * detail with its legs and ticket, and server errors.
 */
package de.norlalin.htd.android.lib;

import android.widget.ListView;
import android.widget.ViewFlipper;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.pauswahl.PriceLevelFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.vba.VbaDetail;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 23 and 24: connection search from the main menu (start and destination typed and resolved by the
 * stand-in), the connection list, its detail and a ticket for it.
 */
public class JobJourneyConnectionTest extends JobJourneySupport {

	/** The row texts of the connection list (title and its second part). */
	String row(int i) {
		// Each list item is a map; title and title2 are joined with " | " to match the format
		// connection() builds.
		Map<?, ?> row = (Map<?, ?>) ((ListView) view(R.id.lv_vba_result)).getAdapter().getItem(i);
		return row.get("title") + " | " + row.get("title2");
	}

	/** "HH:mm - HH:mm | direkt" of a connection leaving the given minutes after the next full ten minutes of t (26 minutes' ride). */
	static String connection(Calendar t, int minutes) {
		Calendar dep = (Calendar) t.clone();
		// Rounds up to the next full ten minutes, then adds the offset. At 08:03 with offset 0 it
		// adds (10-3)%10 = 7, giving 08:10. At 08:10 the outer %10 turns 10 into 0, so 08:10
		// stays.
		dep.add(Calendar.MINUTE, (10 - dep.get(Calendar.MINUTE) % 10) % 10 + minutes);
		Calendar arr = (Calendar) dep.clone();
		// The ride lasts 26 minutes, so 08:10 gives "08:10 - 08:36 | direkt".
		arr.add(Calendar.MINUTE, 26);
		return DateFormatter.formatTime(dep) + " - " + DateFormatter.formatTime(arr) + " | direkt";
	}

	@Test
	public void typedStopsGiveTheConnectionsComputedForThemAndTheTime() throws Exception {
		startApp();
		enterStartAndDestination();
		assertTrue(shown() instanceof VbaParamsFragment);
		assertEquals("Lindenau Hauptbahnhof", text(R.id.vba_start_edittext));
		assertEquals("Birkhausen Bahnhof", text(R.id.vba_destination_edittext));
		Calendar asked = DateFormatter.parse(text(R.id.vba_time_edittext));
		click(R.id.vba_suche_button);
		assertTrue(shown() instanceof VbaOverviewFragment);
		// Four rows ten minutes apart, so row 3 has offset 30.
		assertEquals(4, ((ListView) view(R.id.lv_vba_result)).getCount());
		assertEquals(connection(asked, 0), row(0));
		assertEquals(connection(asked, 30), row(3));

		// "Later" shifts the window by 40 minutes, one step past the four rows shown. "Earlier"
		// brings it back to the first.
		click(R.id.btn_spaeter);
		assertEquals(connection(asked, 40), row(0));
		click(R.id.btn_frueher);
		assertEquals(connection(asked, 0), row(0));

		// The star toggles. The first press stores one favourite named after the start and
		// destination stops joined by "#", and the second press removes it.
		click(R.id.btn_als_favorit);
		List<KvpRecord2> favourites = db.getAllFavorites();
		assertEquals(1, favourites.size());
		assertEquals("Hauptbahnhof#Bahnhof", favourites.get(0).getDisplayName());
		click(R.id.btn_als_favorit);
		assertTrue(db.getAllFavorites().isEmpty());

		// the search is in the history: a new search offers it, a tap fills start and destination
		open(R.id.btn_auskunft_vba);
		assertEquals("", text(R.id.vba_start_edittext));
		assertFalse(view(R.id.vba_suche_button).isEnabled());
		clickText("Birkhausen Bahnhof");
		assertEquals("Lindenau Hauptbahnhof", text(R.id.vba_start_edittext));
		assertTrue(view(R.id.vba_suche_button).isEnabled());

		// arriving: the last connection arrives by the asked time
		click(R.id.screen_vba_params_time_buttons);
		// The time field is parsed again after switching to arrival, because the expected rows
		// depend on it.
		asked = DateFormatter.parse(text(R.id.vba_time_edittext));
		click(R.id.vba_suche_button);
		// Latest departure: subtract the ride, then round down to ten. Arriving by 09:00 gives
		// 08:34, rounded down to 08:30, so row 3 must read "08:30 - 08:56 | direkt".
		Calendar last = (Calendar) asked.clone();
		last.add(Calendar.MINUTE, -26);
		last.add(Calendar.MINUTE, -(last.get(Calendar.MINUTE) % 10));
		assertEquals(connection(last, 0), row(3));
	}

	@Test
	public void historyRowSearchesAgainOutsideTheFirstRegion() throws Exception {
		// Launched with TALHEIM. The second search is started from the history row, not typed.
		startApp(launch(TALHEIM));
		open(R.id.btn_auskunft_vba);
		click(R.id.vba_start_edittext);
		search("Tal Rat");
		clickText("Rathaus");
		click(R.id.vba_destination_edittext);
		search("Oberb");
		clickText("Dorfplatz");
		click(R.id.vba_suche_button);
		open(R.id.btn_auskunft_vba);
		clickText("Oberbach Dorfplatz");
		click(R.id.vba_suche_button);
		assertTrue(shown() instanceof VbaOverviewFragment);
	}

	@Test
	public void detailShowsTheLegsAndLeadsToATicketForTheConnection() throws Exception {
		startApp();
		enterStartAndDestination();
		Calendar asked = DateFormatter.parse(text(R.id.vba_time_edittext));
		click(R.id.vba_suche_button);
		String first = connection(asked, 0);
		// Clicks the row by its "HH:mm - HH:mm" part, the text before " |".
		clickText(first.substring(0, first.indexOf(" |")));
		assertTrue(shown() instanceof VbaDetail);
		ListView legs = (ListView) view(R.id.journey_detail_legs);
		Map<?, ?> leg = (Map<?, ?>) legs.getAdapter().getItem(0);
		assertEquals("S-Bahn 18 Richtung Bahnhof", leg.get("line"));
		// In "HH:mm - HH:mm", substring(0,5) is the departure and substring(8,13) the arrival. The
		// leg texts put two spaces before the stop name.
		assertEquals(first.substring(0, 5) + "  Lindenau Hauptbahnhof", leg.get("from"));
		assertEquals(first.substring(8, 13) + "  Birkhausen Bahnhof", leg.get("to"));
		clickText("S-Bahn 18 Richtung Bahnhof");
		// After the tap, the leg's "stops" entry lists the intermediate stops.
		assertTrue(((Map<?, ?>) legs.getAdapter().getItem(0)).get("stops").toString().contains("Lindenau Marktplatz"));

		click(R.id.journey_detail_buy);
		// the route ticket from the start to the destination: its price level by route, Preisstufe B first
		assertTrue(shown() instanceof PriceLevelFragment);
		// The selection carries start and destination as place#stop in filterValues 7 and 8.
		Ticket ticket = FragmentNavigator.getSelection();
		assertEquals("Lindenau#Hauptbahnhof", ticket.filterValues[7]);
		assertEquals("Birkhausen#Bahnhof", ticket.filterValues[8]);
		Map<?, ?> route = (Map<?, ?>) ((ListView) view(R.id.main_listview)).getAdapter().getItem(0);
		assertEquals("Direkt - Preisstufe B", route.get("title"));
	}

	@Test
	public void sameStartAndDestinationGiveTheServersMessage() throws Exception {
		startApp();
		open(R.id.btn_auskunft_vba);
		// Both fields get the same stop, so the server refuses the search.
		for (int field : new int[] {R.id.vba_start_edittext, R.id.vba_destination_edittext}) {
			click(field);
			search("Lind Haupt");
			clickText("Hauptbahnhof");
		}
		click(R.id.vba_suche_button);
		assertTrue(dialogText().contains("Start und Ziel sind gleich."));
	}

	@Test
	public void laterWithoutConnections_showsTheEmptyView_andAsksNoFurther() throws Exception {
		startApp();
		enterStartAndDestination();
		click(R.id.vba_suche_button);
		// Registered after the first search, so that one still has results and only later pages
		// come back empty.
		server.register("generic.AuskunftProzess", r -> "<auskunftProzessResponse><verbindungen/></auskunftProzessResponse>");
		click(R.id.btn_spaeter);
		// Displayed child 2 of the flipper is the empty view.
		assertEquals(2, ((ViewFlipper) view(R.id.result_view_switcher)).getDisplayedChild());
		// A second "later" keeps the overview on screen.
		click(R.id.btn_spaeter);
		assertTrue(shown() instanceof VbaOverviewFragment);
	}
}
