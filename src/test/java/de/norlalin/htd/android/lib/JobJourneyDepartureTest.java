package de.norlalin.htd.android.lib;

import android.widget.ListView;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.HsmResultFragment;
import de.norlalin.htd.android.lib.util.DateFormatter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 25: departure monitor from the main menu, the stop typed and picked, departures computed by the stand-in.
 */
public class JobJourneyDepartureTest extends JobJourneySupport {

	Map<?, ?> row(int i) {
		return (Map<?, ?>) ((ListView) view(R.id.lv_hsm_result)).getAdapter().getItem(i);
	}

	@Test
	public void departuresOfThePickedStopLiveRefreshAndFavourite() throws Exception {
		startApp();
		enterStop();
		assertEquals("Lindenau Marktplatz", text(R.id.hsm_start_edittext));
		Calendar asked = DateFormatter.parse(text(R.id.hsm_time_edittext));

		click(R.id.hsm_suche_button);
		assertTrue(shown() instanceof HsmResultFragment);
		assertEquals("Lindenau Marktplatz", text(R.id.tv_haltestelle));
		ListView list = (ListView) view(R.id.lv_hsm_result);
		assertEquals(8, list.getCount());
		// two lines, each every ten minutes: the first leaves within ten minutes of the asked time
		Calendar first = DateFormatter.parse(row(0).get("datum") + " " + row(0).get("uhrzeit"));
		assertTrue(first.getTimeInMillis() - asked.getTimeInMillis() < 600000);
		assertEquals(R.drawable.leer_live, row(0).get("live"));

		String last = (String) row(7).get("uhrzeit");
		click(R.id.btn_spaeter);
		assertEquals(last, row(0).get("uhrzeit"));

		// the refresh the screen schedules reloads the departures 30 s on
		long before = AuskunftResponseHandler.getDateTime().getTimeInMillis();
		Field task = HsmResultFragment.class.getDeclaredField("refreshTask");
		task.setAccessible(true);
		((TimerTask) task.get(shown())).run();
		settle();
		assertEquals(before + 30000, AuskunftResponseHandler.getDateTime().getTimeInMillis());
		assertEquals(8, list.getCount());

		click(R.id.hsm_fav_button);
		List<KvpRecord2> favourites = db.getAllFavorites();
		assertEquals(1, favourites.size());
		assertEquals("Lindenau Marktplatz", favourites.get(0).getDisplayName());
		click(R.id.hsm_fav_button);
		assertTrue(db.getAllFavorites().isEmpty());

		// live: the stop name leads back, the toggle asks for live data, paging is off
		click(R.id.tv_haltestelle);
		click(R.id.toggleLiveAuskunft);
		click(R.id.hsm_suche_button);
		assertEquals(R.drawable.live, row(0).get("live"));
		assertFalse(view(R.id.btn_spaeter).isEnabled());
	}
}
