/*
 * Builds three favourites through the app's own star buttons: a connection, a stop and, after
 * login, a ticket. It then opens the favourites screen and checks their order by display name
 * under each sort mode. The favourites are moved by long press, each is opened to its screen, and
 * one is deleted. names() reads the KvpRecord2 items in list order and is read again after every
 * step that reorders them.
 */
package de.norlalin.htd.android.lib;

import android.widget.ListView;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.hsm.HsmResultFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 28: the favourites screen with a ticket, a connection and a stop favourite made through the app (their
 * screens' stars): listed, sorted, moved, opened and deleted.
 */
public class JobJourneyFavouritesTest extends JobJourneySupport {

	List<String> names() throws InterruptedException {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			names.add(((KvpRecord2) list().getItemAtPosition(i)).getDisplayName());
		}
		return names;
	}

	/**
	 * Opens the row's context menu and picks the command by its text.
	 */
	void longPress(int position, String command) throws Exception {
		longClick(list(), position);
		clickText(command);
	}

	/**
	 * settle() runs the pending work so that the list is resorted before names() reads it.
	 */
	void sort(int mode) throws Exception {
		((Spinner) view(R.id.sort_list_picker)).setSelection(mode);
		settle();
	}

	@Test
	public void ticketConnectionAndStopFavouritesAreListedSortedMovedOpenedAndDeleted() throws Exception {
		startApp();
		enterStartAndDestination();
		click(R.id.vba_suche_button);
		click(R.id.btn_als_favorit);
		enterStop();
		click(R.id.hsm_suche_button);
		click(R.id.hsm_fav_button);

		login(USER, PIN);
		choose("Einzel- und Tagestickets", "Einzelticket", "A", "Erwachsener");
		click(R.id.btn_als_favorit);

		go(R.id.btn_Home);
		clickText(host.getString(R.string.menu_Favoriten));
		assertTrue(shown() instanceof FavoritesFragment);
		// Expected display names: the ticket joins its choices with "#", the connection joins the
		// start and destination stops, and the stop keeps its full name.
		String ticket = "Einzel#A#Erwachsener#####2. Klasse#Standard#", connection = "Hauptbahnhof#Bahnhof", stop = "Lindenau Marktplatz";
		assertEquals(3, list().getCount());
		assertEquals(Arrays.asList(ticket, connection, stop), names());
		// Before any sort the list is in creation order; modes 1 and 2 are checked only by the
		// orders they give.
		sort(1);
		assertEquals(Arrays.asList(ticket, stop, connection), names());
		sort(2);
		assertEquals(Arrays.asList(connection, stop, ticket), names());
		// From [connection, stop, ticket], moving row 0 down gives [stop, connection, ticket], and
		// moving row 2 up then gives [stop, ticket, connection].
		longPress(0, host.getString(R.string.lbl_nach_unten));
		longPress(2, host.getString(R.string.lbl_nach_oben));
		assertEquals(Arrays.asList(stop, ticket, connection), names());

		// Rows are clicked by their shown titles, which differ from the display names.
		clickText("Einzel - Verkehrsverbund Mittelland");
		// a ticket favourite opens the product ready to buy, priced by the stand-in
		assertTrue(shown() instanceof ProduktReadyFragment);
		assertTrue(text(R.id.preis).contains(" EUR"));
		host.onBackPressed();
		settle();
		clickText("Lindenau Marktplatz");
		assertTrue(shown() instanceof HsmResultFragment);
		// a stop favourite opens its live departures
		assertEquals("Lindenau Marktplatz", text(R.id.tv_haltestelle));
		Map<?, ?> departure = (Map<?, ?>) ((ListView) view(R.id.lv_hsm_result)).getAdapter().getItem(0);
		assertEquals(R.drawable.live, departure.get("live"));
		host.onBackPressed();
		settle();
		clickText("Hauptbahnhof - Verkehrsverbund Mittelland");
		assertTrue(shown() instanceof VbaOverviewFragment);
		assertEquals("Lindenau Hauptbahnhof", text(R.id.tv_Start));
		assertEquals("Birkhausen Bahnhof", text(R.id.tv_Ziel));
		assertEquals(4, ((ListView) view(R.id.lv_vba_result)).getCount());
		host.onBackPressed();
		settle();

		// After the moves row 0 is the stop, so deleting it leaves the ticket and the connection.
		longPress(0, host.getString(R.string.polish_command_delete));
		assertEquals(Arrays.asList(ticket, connection), names());
	}
}
